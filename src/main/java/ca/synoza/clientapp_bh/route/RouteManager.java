package ca.synoza.clientapp_bh.route;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.Stop;

import com.google.android.gms.maps.model.LatLng;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class loads the route data from the bundled schedule resource
 * and provides access to all route information
 */

public class RouteManager {

    /**
     * The maximum number of stops returned by findClosestStops
     */
    private static final int MAX_STOPS_RETURNED = 8;

    /**
     * Callbacks registered before the background load finishes; drained and cleared once routeData
     * is set.
     */
    List<OnRouteLoadedCallback> callbacks;

    /**
     * Custom route added to the loaded route data when set
     */
    private Route myRoute;
    /**
     * A all stops inclusive route
     */
    private Route omniRoute;

    Context context;

    /**
     * Stores Route data in the program for quick access
     */
    private Map<String, Route> routeData;

    public RouteManager(Context context) {
        this.context = context;
        callbacks = new ArrayList<>();

        // Loading starts at construction, so routeData stays null until the worker thread assigns
        // it.
        fetchRouteData();
    }

    /**
     * Starts a thread to populate the 'routeData' source and notify any waiting callbacks
     */
    private void fetchRouteData() {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Route> loaded = fetchRouteDataBackground();
                // routeData is assigned before the callbacks run, so a doOnLoad arriving from now
                // on is answered at once instead of being queued. doOnLoad takes the same lock, so
                // it neither sees the data before the combined route is set nor queues a callback
                // while the queue is drained.
                synchronized (RouteManager.this) {
                    routeData = loaded;

                    // The combined route is built only when more than one route loaded; with one
                    // route or none, omniRoute stays null.
                    if (routeData.keySet().size() > 1)
                        populateOmniRoute(routeData);
                    else
                        omniRoute = null;

                    Log.d("RTMAN", "Routes loaded");

                    for (OnRouteLoadedCallback cb : callbacks) {
                        Log.d("RTMAN", "Callback taken");
                        doOnLoad(cb);
                    }

                    // Clearing after the loop stops a callback from firing twice if the list were
                    // drained again.
                    callbacks.clear();
                }
            }
        });

        thr.start();
    }

    /**
     * Creates an all inclusive route map (omniRoute) using every stop of every paths
     */
    private void populateOmniRoute(Map<String, Route> routeData) {
        CombinedRoute omni = new CombinedRoute();
        for (Route r : routeData.values()) {
            // Every path of every loaded route goes into a single CombinedRoute, so stops shared
            // by routes appear under it once per path.
            omni.addAllPaths(r.getPaths());
        }

        omniRoute = omni;
    }

    /**
     * Reads the route data from the bundled schedule resource
     *
     * @return The route data loaded into the application
     */
    private Map<String, Route> fetchRouteDataBackground() {
        Map<String, Route> routeMap = new HashMap<>();

        StringBuilder schedBuilder = new StringBuilder();
        Scanner routeScanner = new Scanner(context.getResources().openRawResource(R.raw.schedule));
        while (routeScanner.hasNextLine()) {
            // nextLine drops line breaks, so the lines are joined with nothing between them before
            // JSON parsing.
            schedBuilder.append(routeScanner.nextLine());
        }
        routeScanner.close();

        try {
            JSONArray routes = new JSONObject(schedBuilder.toString()).getJSONArray("routes");

            // Keys are fixed by array position: the first three entries of "routes" become "10",
            // "11" and "99", and any further entries are ignored.
            routeMap.put("10", new BrewhopperRoute(routes.getJSONObject(0)));
            routeMap.put("11", new BrewhopperRoute(routes.getJSONObject(1)));
            routeMap.put("99", new BrewhopperRoute(routes.getJSONObject(2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return routeMap;
    }

    /**
     * Saves the route data 'routes' to disk under the file '&lt;cityId&gt;.routes'
     *
     * @param cityId  the tag of the city
     * @param routes  the route data to save
     * @param updated the time at which the data was last updated
     */
    private void saveRouteData(String cityId, Map<String, SynozaRoute> routes, long updated) {
        try {
            // MODE_PRIVATE overwrites any earlier file with the same city id rather than
            // appending.
            FileOutputStream stream = context.openFileOutput(cityId + ".routes", Context.MODE_PRIVATE);
            JSONObject out = new JSONObject();

            out.put("lastUpdated", updated);

            JSONArray arr = new JSONArray();
            for (SynozaRoute route : routes.values()) {
                arr.put(route.toJson());
            }
            out.put("routes", arr);

            OutputStreamWriter osw = new OutputStreamWriter(stream);
            osw.write(out.toString());
            // Closing the writer flushes it and also closes the underlying file stream.
            osw.close();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A struct for Stop and associated distance from a certain location
     */
    class StopDist implements Comparable<StopDist> {
        Stop s;
        float dist;

        StopDist(Stop stop, float distance) {
            this.s = stop;
            this.dist = distance;
        }

        @Override
        public int compareTo(@NonNull StopDist another) {
            // Ascending order by distance, so after sorting the nearest stop comes first.
            return Float.valueOf(dist).compareTo(another.dist);
        }
    }

    /**
     * Iterates through the route data to find the closest stop of each route to a specified
     * location, sorts them by their distances and returns at most MAX_STOPS_RETURNED of them
     *
     * @param location The location to pull stops near
     * @return The closest stops under the 'routeData' source, or null if there are none
     */
    @Nullable
    public Stop[] findClosestStops(LatLng location) {
        Map<String, StopDist> bestStops = new HashMap<>();
        for (Route r : routeData.values()) {
            String rid = r.getShortName();
            for (Stop s : r.getStops()) {
                // Geometry points only shape the line and are never offered as stops.
                if (s.isGeometry()) continue;

                // Only one stop per route short name is kept, so two routes sharing a short name
                // compete for a single slot.
                if (!bestStops.containsKey(rid))
                    bestStops.put(rid, new StopDist(s, s.distance(location)));
                else {
                    float newdist = s.distance(location);
                    if (newdist < bestStops.get(rid).dist)
                        bestStops.put(rid, new StopDist(s, newdist));
                }
            }
        }

        Stop closest[];
        StopDist best[] = bestStops.values().toArray(new StopDist[bestStops.values().size()]);

        // No candidates, such as when no route has a non-geometry stop, gives null rather than an
        // empty array.
        if (best.length <= 0)
            closest = null;
        else {
            int count;
            // Example: 3 routes give 3 stops; 12 routes give only the nearest 8.
            if (best.length < MAX_STOPS_RETURNED) count = best.length;
            else count = MAX_STOPS_RETURNED;

            Arrays.sort(best);
            closest = new Stop[count];
            for (int i = 0; i < count; i++) closest[i] = best[i].s;
        }

        return closest;
    }

    /**
     * Runs the callback at once on a copy of the data if loading is done, otherwise queues it for
     * the loader thread.
     */
    public synchronized void doOnLoad(OnRouteLoadedCallback cb) {
        if (routeData == null) {
            callbacks.add(cb);
        } else {
            // The copy lets the custom and combined routes be added without changing routeData
            // itself.
            Map<String, Route> routeCopy = new HashMap<>();
            routeCopy.putAll(routeData);

            if (myRoute != null) {
                System.out.println("set custom route");
                // A custom route whose short name matches a loaded route replaces that route in
                // the copy.
                routeCopy.put(myRoute.getShortName(), myRoute);
            }

            if (omniRoute != null) {
                routeCopy.put(omniRoute.getShortName(), omniRoute);
            }

            cb.routeLoaded(routeCopy);
        }
    }

    // Does nothing
    public void semicolons() {}

    public abstract class OnRouteLoadedCallback {
        public abstract void routeLoaded(Map<String, Route> data);
    }

}
