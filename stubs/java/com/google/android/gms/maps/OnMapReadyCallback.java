// Stand-in for Google Play services' OnMapReadyCallback (not served on any registry here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
