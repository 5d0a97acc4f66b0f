package ca.synoza.clientapp_bh.route;

import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.StyledPath;

import java.util.List;

/**
 * Abstract Route class -- a route acts as an iconage that should quickly have all data necessary to render to UI
 * Currently, routes are this:
 * | Polylines with start/end markers,
 * | Middle markers
 */

public abstract class Route {
    /**
     * Returns the list of stops on the route
     * @return the list of stops on the route
     */
    public abstract List<Stop> getStops();

    /**
     * This returns an abbreviated name (i.e. "Rt 7")
     */
    public abstract String getShortName();
    /**
     * This returns the full name (i.e. "UBC Express")
     */
    public abstract String getName();
    /**
     * This returns a list of paths (in order) for the route
     */
    public abstract List<StyledPath> getPaths();
    /**
     * This returns a list of markers to be layed out
     */
    public abstract List<RouteMarker> getMarkers();
    /**
     * This returns the colour of the path
     * @return colour
     */
    public abstract int getColour();
}
