// Stand-in for Google Play services' maps MarkerOptions (not served on any registry here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Drawing only: the stand-in draws nothing. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    /** Drawing only: the stand-in draws nothing. */
    public MarkerOptions zIndex(float zIndex) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
