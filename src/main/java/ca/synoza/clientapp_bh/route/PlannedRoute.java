package ca.synoza.clientapp_bh.route;

import android.util.Log;

import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.StyledPath;
import ca.synoza.utils.GeoUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This class utilizes a Stop list of routes to represent a complete trip
 *          This is how "found" routes will be represented
 */
public class PlannedRoute extends Route {

    protected String id;
    protected String longname;
    protected List<Stop> stops;
    protected List<RouteMarker> markers;
    protected List<StyledPath> paths;
    long walkTime;
    Date arrivalTime;

    /**
     * This essentially assembles a route from the elements as described
     *
     * @param tripStops
     * @param startTime
     * @param myLoc
     * @param dest
     * @param name
     */
    public PlannedRoute(List<Stop> tripStops, Date startTime, LatLng myLoc, LatLng dest, String name) {
        // tripStops must hold at least one stop in ride order, because the first and last stops
        // are used as the boarding and alighting points.
        super();
        this.id = "*" + name;
        this.longname = "My Route";

        this.markers = new LinkedList<>();
        this.paths = new LinkedList<>();
        List<LatLng> path = new LinkedList<>();
        //Stop order represents route

        //Add and copy all the stops
        this.stops = new ArrayList<>(tripStops);
        for (Stop s : this.stops) {
            path.add(s.getPosition());
        }
        this.paths.add(new StyledPath(path,StyledPath.DEFAULT_WIDTH,this.getColour(),StyledPath.PATH_STYLES.SOLID));

        //The stops where the person gets on and off the bus
        Stop firstStop = this.stops.get(0);
        Stop lastStop = this.stops.get(this.stops.size() - 1);

        //Determine walk times
        long walk1 = GeoUtil.walkTime(myLoc, firstStop.getPosition());
        long walk2 = GeoUtil.walkTime(lastStop.getPosition(), dest);
        this.walkTime = walk1 + walk2;

        //Get the best time in relation to the timestamps from the stops!
        Date toBoard = new Date(startTime.getTime() + 3*walk1);
        Date boardAt = firstStop.getNextStopTimestamp(toBoard);
        Date getOffAt = lastStop.getNextStopTimestamp(boardAt);

        // The times must keep increasing from start to boarding to getting off. If they don't, the
        // order is only logged and the route is still built.
        if (startTime.getTime() > toBoard.getTime()
                || toBoard.getTime() > boardAt.getTime()
                || boardAt.getTime() > getOffAt.getTime()) {
            Log.e("ROUTER", "Time travel detected");
        }

        //Time/Distance to final destination
        this.arrivalTime = new Date(getOffAt.getTime() + 3*walk2);

        //Add all the markers we'll need for our Route
        this.markers.add(new ArrivalMarker("GET ON " + this.id,
                R.drawable.icon_stop,
                firstStop,
                boardAt));
        this.markers.add(new ArrivalMarker("GET OFF",
                R.drawable.icon_stop,
                lastStop,
                getOffAt));

    }

    /**
     * This method will append another route into this route and add a transfer
     * @param r2
     */
    protected void append(PlannedRoute r2){
        this.walkTime += r2.walkTime;
        // The last marker, this route's GET OFF marker, is dropped because the rider transfers
        // there instead.
        this.markers.remove(this.markers.size()-1);

        Stop r2stop1 = r2.getStops().get(0);
        Date transferTime = r2stop1.getNextStopTimestamp(this.arrivalTime);
        Stop r2last = r2.getStops().get(r2.getStops().size()-1);
        this.markers.add(new ArrivalMarker("TRANSFER TO " + r2.getShortName(),
                R.drawable.icon_stop,
                r2stop1,
                transferTime));
        this.markers.add(new ArrivalMarker("GET OFF",
                R.drawable.icon_stop,
                r2last,
                r2last.getNextStopTimestamp(transferTime)));

        this.stops.addAll(r2.getStops());
        this.paths.addAll(r2.getPaths());

        // The arrival time becomes r2's, which r2 worked out from its own start time and not from
        // this route's arrival.
        this.arrivalTime = r2.arrivalTime;
    }

    @Override
    public List<Stop> getStops() {
        return this.stops;
    }

    @Override
    public String getShortName() {
        return this.id;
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

}
