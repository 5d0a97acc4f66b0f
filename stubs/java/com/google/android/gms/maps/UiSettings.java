// Stand-in for Google Play services' maps UiSettings (not served on any registry here).
package com.google.android.gms.maps;

/** Settings of the map's own controls; the stand-in shows none, so they change nothing. */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
