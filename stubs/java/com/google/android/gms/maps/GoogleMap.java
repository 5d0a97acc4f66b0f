// Stand-in for Google Play services' GoogleMap (not served on any registry here). It draws
// nothing: it keeps the markers, polylines, camera and listeners given to it, calls the camera
// listener when the camera moves, and asks the info-window adapter for a marker's window.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Used for the view size when the map's view has not been laid out. */
    private static final int DEFAULT_SIZE_PX = 1024;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private boolean myLocationEnabled;
    private int nextId;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, "m" + nextId++, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        polylines.add(p);
        return p;
    }

    public void removeMarker(Marker m) {
        markers.remove(m);
    }

    public void removePolyline(Polyline p) {
        polylines.remove(p);
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        // Before layout the size falls back to 1024 px, where Google Maps throws for
        // newLatLngBounds updates.
        int w = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE_PX;
        int h = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE_PX;
        camera = update.apply(camera, w, h);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    /** Moves at once: the stand-in has no animation to run. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /**
     * The listener is dropped, so taps never reach it; Google Maps calls it on each tap.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** What a tap on the marker does: the listener's, else the marker's info window. */
    public void clickMarker(Marker m) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
            showInfoWindow(m);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void showInfoWindow(Marker m) {
        // With no adapter no view is kept, where Google Maps shows its default title and snippet
        // window.
        View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(m);
        if (v == null && infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoContents(m);
        }
        infoWindow = v;
    }

    /** The view of the info window shown last, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
