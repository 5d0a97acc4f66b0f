// Stand-in for Google Play services' maps BitmapDescriptor (not served on any registry here).
package com.google.android.gms.maps.model;

/** The image a marker is drawn with; the stand-in draws nothing, so it keeps none. */
public final class BitmapDescriptor {
}
