/*
 * Builds a route from a JSON object with a route ID, long name, optional colour and stop list. It
 * keeps that object so the route can be written to a Parcel as JSON text and rebuilt from it. The
 * constructor creates each stop and collects the positions into one path. It adds an arrival
 * marker for named stops and for unnamed stops that are not geometry points. fixStops then fills
 * stops that lack arrivals. Transfers to other routes are grouped by route through addTransfer.
 */
package ca.synoza.clientapp_bh.route;

import android.os.Parcel;
import android.os.Parcelable;

import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.StyledPath;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Synoza Route built from its JSON description
 */

public class SynozaRoute extends Route implements Parcelable {

    public static final Creator<SynozaRoute> CREATOR
            = new Creator<SynozaRoute>() {
        public SynozaRoute createFromParcel(Parcel in) {
            SynozaRoute route;
            try {
                // Returns null instead of throwing when the parcelled text cannot be parsed or
                // lacks a required key.
                route = new SynozaRoute(in);
            } catch (JSONException e) {
                e.printStackTrace();
                route=null;
            }
            return route;
        }

        public SynozaRoute[] newArray(int size) {
            return new SynozaRoute[size];
        }
    };

    private JSONObject js;
    protected String id;
    protected int color;
    protected String longname;
    protected List<Stop> stops;
    protected List<RouteMarker> markers;
    protected List<StyledPath> paths;
    protected Map<SynozaRoute,List<Transfer>> transfers;

    public SynozaRoute(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Only the original JSON is written, so transfers added after construction are not carried
        // across.
        dest.writeString(this.js.toString());
    }

    /**
     * Leaves every field null, including the lists and the transfer map.
     */
    protected SynozaRoute(){

    }
    public SynozaRoute(JSONObject obj) throws JSONException {
        this.js=obj;
        this.id = obj.getString("routeID");
        this.longname=obj.getString("longName");
        if (obj.has("routeColor")){
            // Six hex digits are parsed, then 0x1000000 is subtracted: "00ff00" gives 65280 -
            // 16777216 = -16711936, which is 0xff00ff00, the same colour with a full alpha byte.
            this.color = Integer.parseInt(obj.getString("routeColor"),16)-0x1000000;
        }else{
            // Without a routeColor key the route is opaque red.
            this.color= 0xffff0000;
        }

        JSONArray stoparray = obj.getJSONArray("stops");

        this.stops = new ArrayList<>(stoparray.length());
        this.markers = new LinkedList<>();
        this.paths = new LinkedList<>();
        LinkedList<LatLng> points = new LinkedList<>();

        for (int i=0;i<stoparray.length();i++){
            JSONObject st = stoparray.getJSONObject(i);
            Stop here = new Stop(st,this);

            points.add(here.getPosition());
            // An unnamed non-geometry stop gets an empty name, which ArrivalMarker turns into "Bus
            // Stop" at the closest zoom level; unnamed geometry stops get no marker but still
            // shape the path.
            if (!here.getName().equals("unnamed")) {
                this.markers.add(new ArrivalMarker(here.getName(), R.drawable.bh_icon_48, here));
            } else if (!here.isGeometry()){
                this.markers.add(new ArrivalMarker("", R.drawable.bh_icon_48, here));
            }
            this.stops.add(here);
        }
        this.paths.add(new StyledPath(points,StyledPath.DEFAULT_WIDTH,this.color,StyledPath.PATH_STYLES.SOLID));
        this.transfers= new HashMap<>();

        // Runs after every stop is added, because it scans them in order.
        this.fixStops();
    }

    //Stops without arrivals take the arrivals of the last stop before them that had some
    private void fixStops(){
        // Stops that come before the first stop with arrivals receive this empty list.
        List<Stop.StopDate> arrivals = new LinkedList<>();
        for (Stop s:this.stops){
            if (s.getArrivals().size()>0){
                arrivals = s.getArrivals();
            }else{
                s.setArrivals(arrivals);
            }
        }
    }
    public void addTransfer(SynozaRoute r, Transfer t){
        // Creates the list for a route on first use, so repeated transfers to the same route
        // collect in one list.
        if (!this.transfers.containsKey(r)){
            this.transfers.put(r,new ArrayList<>());
        }
        this.transfers.get(r).add(t);
    }
    public JSONObject toJson(){
        return this.js;
    }

    @Override
    public List<Stop> getStops() {
        return this.stops;
    }

    @Override
    public int getColour(){
        return this.color;
    }
    @Override
    public String getName(){
        return this.longname;
    }
    @Override
    public String getShortName(){
        return this.id;
    }

    public int describeContents(){return 0;}

    @Override
    public List<RouteMarker> getMarkers() {
        return this.markers;
    }
    @Override
    public List<StyledPath> getPaths(){return this.paths;}
}
