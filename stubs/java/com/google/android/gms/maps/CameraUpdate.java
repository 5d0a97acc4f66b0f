// Stand-in for Google Play services' maps CameraUpdate (not served on any registry here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Turns the map's camera position (and its view size in pixels) into the next one. */
public interface CameraUpdate {
    CameraPosition apply(CameraPosition from, int width, int height);
}
