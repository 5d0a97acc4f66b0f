// Stand-in for Google Play services' maps PolylineOptions (not served on any registry here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color;

    public PolylineOptions addAll(Iterable<LatLng> in) {
        for (LatLng p : in) {
            points.add(p);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** Drawing only: the stand-in draws nothing. */
    public PolylineOptions width(float width) {
        return this;
    }
}
