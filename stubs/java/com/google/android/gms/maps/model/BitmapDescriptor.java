// Stand-in for Google Play services' maps BitmapDescriptor (not served on any registry here).
package com.google.android.gms.maps.model;

/** The drawable resource that a marker is drawn with. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
