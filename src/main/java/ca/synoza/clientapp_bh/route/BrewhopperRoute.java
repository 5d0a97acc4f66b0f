/*
 * Builds a Brewhopper route from a JSON object. The encoded polyline becomes one coloured path.
 * Each entry in the stops array becomes a stop that also records a fence position, plus a bar
 * marker filled with contact details, hours and that stop's arrival times. The getters return the
 * internal lists built here. A JSON error stops the build, leaving whatever had already been
 * added.
 */
package ca.synoza.clientapp_bh.route;

import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.StyledPath;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Brewhopper route, and all its iconages
 */
public class BrewhopperRoute extends Route {
    public static final int ROUTE_NORTH =1;
    public static final int ROUTE_SOUTH =2;

    /**
     * Stop that also carries a fence position
     */
    public class BrewhopperStop extends Stop{
        /**
         * Second coordinate read from the fenceLat and fenceLong keys, kept apart from the stop
         * position that the marker uses.
         */
        LatLng fence;
        BrewhopperStop(JSONObject stop, Route rte) throws JSONException {
            super(stop,rte);
            this.fence=new LatLng(stop.getDouble("fenceLat"),stop.getDouble("fenceLong"));
        }

        public LatLng fencePosition(){
            return fence;
        }
    }

    private LinkedList<StyledPath> paths;
    private LinkedList<Stop> stops;
    private LinkedList<RouteMarker> markers;

    private String name;
    private String shortName;
    private int col;


    BrewhopperRoute(JSONObject rte) {
        this.paths=new LinkedList<>();
        this.stops = new LinkedList<>();
        this.markers = new LinkedList<>();

        try {
            String path = rte.getString("path");
            this.name = rte.getString("name");
            this.shortName = rte.getString("shortName");
            // Hex text is parsed as a long and then narrowed to int, so an eight-digit value such
            // as ff00ff00 (4278255360) keeps its alpha byte and becomes the negative ARGB int
            // -16711936.
            this.col=(int)Long.parseLong(rte.getString("colour"),16);
            this.paths.add(new StyledPath(PolyUtil.decode(path),StyledPath.DEFAULT_WIDTH,this.col,StyledPath.PATH_STYLES.SOLID));
            JSONArray jstops= rte.getJSONArray("stops");
            for (int i=0;i<jstops.length();i++){
                JSONObject stop = jstops.getJSONObject(i);
                Stop bhstop = new BrewhopperStop(stop,this);
                this.stops.add(bhstop);
                int stopIcon;
                // Stops flagged onDemand get the bh_simple_icon_32 drawable; all others, including
                // stops without the flag, get bh_icon_48.
                if (stop.optBoolean("onDemand",false)){
                    stopIcon=R.drawable.bh_simple_icon_32;
                }else{
                    stopIcon= R.drawable.bh_icon_48;
                }
                BrewhopperMarker marker = new BrewhopperMarker(stop.getString("stopName"),stopIcon,bhstop.getPosition());
                String deps= "";
                DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

                // Each arrival is formatted in the locale's short time style, one per line, so two
                // arrivals give text such as "5:00 PM\n6:00 PM\n".
                for (Stop.StopDate sd:bhstop.getArrivals()){
                    deps+= sdf.format(sd.getDate())+"\n";
                }
                marker.setBarInfo(stop.getString("stopAddress"),
                                    stop.getString("stopPhone"),
                                    stop.getString("stopHours"),
                                    stop.getString("stopUrl"),
                                    deps);
                this.markers.add(marker);
            }
        } catch (JSONException e) {
            // The error is only printed, so the route object is still returned, partly built.
            e.printStackTrace();
        }
    }

    @Override
    public List<Stop> getStops(){
        return this.stops;
    }

    @Override
    public String getShortName() {
        return this.shortName;
    }

    @Override
    public String getName(){
        return this.name;
    }

    @Override
    public List<StyledPath> getPaths(){
        return this.paths;
    }

    @Override
    public List<RouteMarker> getMarkers(){
        return this.markers;
    }

    @Override
    public int getColour(){
        return this.col;
    }
}
