// Stand-in for Google Play services' maps Marker (not served on any registry here).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private final String title;
    private String snippet;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** Drawing only: the stand-in draws nothing. */
    public void setIcon(BitmapDescriptor icon) {
    }

    /** Drawing only: the stand-in draws nothing. */
    public void setRotation(float rotation) {
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
