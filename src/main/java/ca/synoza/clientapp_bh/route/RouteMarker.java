/*
 * Holds a map marker's title, icon resource id, position and optional snippet text, and turns them
 * into Google Maps MarkerOptions through build(). zoomLevel starts at ZOOM_LEVEL.DEFAULT and
 * nothing here changes it, and onClick only logs.
 */
package ca.synoza.clientapp_bh.route;

import android.util.Log;

import ca.synoza.clientapp_bh.ZOOM_LEVEL;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;

/**
 * This class represents a marker on the map
 */

public class RouteMarker {
    String markerName;
    int icon;
    String markerText;
    LatLng position;
    ZOOM_LEVEL zoomLevel = ZOOM_LEVEL.DEFAULT;

    public RouteMarker(String title, int icon, LatLng position) {
        this.markerName = title;
        this.icon = icon;
        this.position = position;
    }

    public MarkerOptions build() {
        MarkerOptions opt = new MarkerOptions()
                .position(position)
                .title(markerName)
                .icon(BitmapDescriptorFactory.fromResource(icon));

        // markerText is never assigned in this class, so a snippet is added only when other code
        // in the package sets the field.
        if (markerText != null) opt.snippet(markerText);

        return opt;
    }

    public ZOOM_LEVEL getZoomLevel() {
        return zoomLevel;
    }

    public void onClick(Marker m, Date customTime) {
        Log.d("RMARKER", "Clicked");

    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return markerName;
    }

}
