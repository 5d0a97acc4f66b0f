/*
 * Route that only gathers paths, added at construction or later through addPath and addAllPaths,
 * under the fixed names "All Routes" and "ALL". It has no stops or markers: each call to those
 * getters returns a new empty list, so adding to that list changes nothing.
 */
package ca.synoza.clientapp_bh.route;

import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.StyledPath;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CombinedRoute extends Route {
    List<StyledPath> paths;
    CombinedRoute(){
        super();
        paths=new LinkedList<>();
    }
    CombinedRoute(Collection<StyledPath> in){
        super();
        // Copies the given collection, so later changes to the caller's collection are not seen
        // here.
        paths=new LinkedList<>(in);
    }

    public void addPath(StyledPath... in){
        for (StyledPath sp:in){
            this.paths.add(sp);
        }
    }
    public void addAllPaths(Collection<StyledPath> in){
        this.paths.addAll(in);
    }

    @Override
    public List<Stop> getStops() {
        return new LinkedList<>();
    }

    @Override
    public String getShortName() {
        return "ALL";
    }

    @Override
    public String getName() {
        return "All Routes";
    }

    @Override
    public List<StyledPath> getPaths() {
        return this.paths;
    }

    @Override
    public List<RouteMarker> getMarkers() {
        return new LinkedList<>();
    }

    @Override
    public int getColour() {
        return 0xff89ffc0;
    }
}
