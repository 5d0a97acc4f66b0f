/*
 * Turns one leg of a Google Directions API response into a drawable route. The constructor walks
 * the leg's steps through the recursive addSteps. That method adds a start marker when the travel
 * mode changes, appends each step's decoded polyline as a path coloured by mode, and sums step
 * durations. A final marker marks the leg's end location. The stops list stays empty.
 */
package ca.synoza.clientapp_bh.route;

import android.util.Log;

import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.StyledPath;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a route as described by google's directions API
 */

public class GoogleRoute extends Route {

    /**
     * Holds the mode of the last step seen, across recursive calls; starting empty makes the first
     * step count as a mode change.
     */
    String mode = "";
    protected List<Stop> stops;
    protected List<RouteMarker> markers;
    protected List<StyledPath> paths;

    public GoogleRoute(JSONObject myLeg) {
        this.stops = new LinkedList<>();
        this.markers = new LinkedList<>();
        this.paths = new LinkedList<>();
        try {
            this.addSteps(myLeg.getJSONArray("steps"));
            this.markers.add(new RouteMarker("Arrive at destination",
                    R.drawable.bh_icon_48,
                    getLoc(myLeg.getJSONObject("end_location"))));
        } catch (JSONException e) {
            // Only the trace is printed; paths and markers added before the error remain.
            e.printStackTrace();
        }
    }

    /**
     * Returns the seconds in this call's segTime, which resets to zero when a step switches to
     * walking; totals from nested step lists are not added to it.
     */
    private int addSteps(JSONArray steps) throws JSONException {
        int segTime = 0;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("steps")) {
                int time = this.addSteps(step.getJSONArray("steps"));
                // The nested total is appended in whole minutes to the newest marker's title: 750
                // seconds adds "(12 mins)" by integer division.
                if (!markers.isEmpty()){
                    RouteMarker marker = markers.get(markers.size()-1);
                    marker.markerName = marker.markerName+ String.format("(%d mins)", time/60);
                }
                //Don't reset segTime since we're already in a segment
            } else {
                // Markers are added only on a mode change, so consecutive transit steps share a
                // single boarding marker.
                if (!this.mode.equals(step.getString("travel_mode"))) {
                    this.mode = step.getString("travel_mode");
                    switch (this.mode) {
                        case "WALKING":
                            segTime = 0;
                            markers.add(new RouteMarker("Begin Walking",
                                    R.drawable.icon_stop,
                                    this.getLoc(step.getJSONObject("start_location"))));
                            break;
                        case "TRANSIT":
                            String busnum = step.getJSONObject("transit_details")
                                    .getJSONObject("line")
                                    .getString("short_name");
                            String departure = step.getJSONObject("transit_details")
                                    .getJSONObject("departure_time")
                                    .getString("text");

                            String duration = step.getJSONObject("duration")
                                    .getString("text");

                            // Gives a title such as "Board Bus #7 at 10:15am (20 mins)" from the
                            // line's short name, the departure text and the duration text.
                            String title = String.format("Board Bus #%s at %s (%s)", busnum, departure, duration);
                            markers.add(new RouteMarker(title,
                                    R.drawable.icon_stop,
                                    this.getLoc(step.getJSONObject("start_location"))));
                            break;
                        default:
                            // An unknown mode is still stored and still gets a path, but no
                            // marker.
                            Log.e("ROUTER", "No decoder found for travel mode: " + mode);
                    }
                }
                // The duration "value" field counts seconds in the Directions API.
                segTime += step.getJSONObject("duration").getInt("value");
                // Transit segments are drawn magenta (0xffff00ff) and every other mode dark grey
                // (0xff333333).
                this.paths.add(new StyledPath(PolyUtil.decode(step.getJSONObject("polyline").getString("points")),StyledPath.DEFAULT_WIDTH,mode.equals("TRANSIT")? 0xffff00ff:0xff333333,StyledPath.PATH_STYLES.SOLID));
            }
        }
        return segTime;
    }

    @Override
    public List<Stop> getStops() {
        return this.stops;
    }

    @Override
    public String getShortName() {
        return "*";
    }

    @Override
    public String getName() {
        return "My Route";
    }

    @Override
    public List<StyledPath> getPaths() {
        return this.paths;
    }

    @Override
    public List<RouteMarker> getMarkers() {
        return this.markers;
    }

    @Override
    public int getColour() {
        return 0xffff00ff;
    }

    private LatLng getLoc(JSONObject loc) throws JSONException {
        return new LatLng(loc.getDouble("lat"), loc.getDouble("lng"));
    }
}
