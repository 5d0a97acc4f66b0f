/*
 * Handles taps on map markers. addMarker binds each marker's id to its BrewhopperMarker.
 * onMarkerClick looks up that binding, expands the sliding panel and fills its title, address,
 * link, phone and hours fields, then pans the map to the marker if setMap has been called. clear
 * drops every binding, so markers added before it no longer open the panel.
 */
package ca.synoza.clientapp_bh;

import android.widget.TextView;

import ca.synoza.clientapp_bh.route.BrewhopperMarker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MarkerListener implements GoogleMap.OnMarkerClickListener {
    /**
     * Keyed by Marker.getId() rather than by the Marker itself, so a tap needs only the tapped
     * marker's id. A second addMarker with the same id replaces the earlier binding.
     */
    private Map<String, BrewhopperMarker> markerBindings;
    SlidingUpPanelLayout slidePanel;
    GoogleMap map;
    Date customTime = null;

    public MarkerListener(SlidingUpPanelLayout slidePanel, GoogleMap m){
        super();
        markerBindings = new HashMap<>();
        this.slidePanel = slidePanel;
    }

    public void setMap(GoogleMap m){
        map = m;
    }

    public void setTime(Date t){
        customTime = t;
    }

    public void addMarker(BrewhopperMarker rm, Marker mark){
        markerBindings.put(mark.getId(), rm);
    }

    public void clear(){
        markerBindings.clear();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker never passed to addMarker gives null here and leaves the panel untouched,
        // though the camera below still moves.
        BrewhopperMarker rm = markerBindings.get(marker.getId());
        if(rm != null){
            slidePanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

            TextView title = slidePanel.findViewById(R.id.bottom_drawer_title);
            TextView locfield = slidePanel.findViewById(R.id.stop_detail_addr);
            TextView urlfield = slidePanel.findViewById(R.id.stop_detail_link);
            TextView phonefield = slidePanel.findViewById(R.id.stop_detail_phone);
            TextView hoursfield = slidePanel.findViewById(R.id.stop_detail_hours);

            title.setText(rm.getTitle());
            locfield.setText(rm.getLocation());
            urlfield.setText(rm.getWebsite());
            phonefield.setText(rm.getPhone());
            hoursfield.setText(rm.getHours());
        }
        if(map != null){
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        // Returning true marks the click as consumed, so the map's default centering and info
        // window do not run; the animateCamera call above stands in for the centering.
        return true;
    }
}
