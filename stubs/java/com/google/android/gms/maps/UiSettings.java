// Stand-in for Google Play services' maps UiSettings (not served on any registry here).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
