/*
 * Shows the bus map screen and its controls. onCreateView inflates or reuses the layout and asks
 * the embedded MapFragment for its map. onResume binds NotificationService, loads routes through
 * the activity's RouteManager and connects a GoogleApiClient for location, and onMapReady
 * configures the map. Picking a route in the drawer, or the client connecting, draws it through
 * mapRoute, which clears old lines and bus markers, fits the camera and places stop markers
 * filtered by zoom tier. While the fragment is started, a Timer polls bus positions for
 * currentRoute every 3000 ms and posts marker updates to the main thread, and the primary button
 * schedules or cancels a near-stop alert through the bound service.
 */
package ca.synoza.clientapp_bh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.synoza.clientapp_bh.MarkerListener;
import ca.synoza.clientapp_bh.MultilineInfoWindow;
import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.StyledPath;
import ca.synoza.clientapp_bh.ZOOM_LEVEL;
import ca.synoza.clientapp_bh.activity.MainActivity;
import ca.synoza.clientapp_bh.activity.TutorActivity;
import ca.synoza.clientapp_bh.adapter.RouteListAdapter;
import ca.synoza.clientapp_bh.route.BrewhopperMarker;
import ca.synoza.clientapp_bh.route.BrewhopperRoute;
import ca.synoza.clientapp_bh.route.Route;
import ca.synoza.clientapp_bh.route.RouteManager;
import ca.synoza.clientapp_bh.route.RouteMarker;
import ca.synoza.clientapp_bh.service.NotificationService;
import ca.synoza.utils.AppConstants;
import ca.synoza.utils.GeoUtil;
import ca.synoza.utils.HttpHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View created when the map is initially created. This is the base UI for the application
 */
public class TrackBusFragment extends Fragment
        implements OnMapReadyCallback, AdapterView.OnItemClickListener {
    // Shared between instances; reused as is when inflating the map layout again fails.
    private static View mView;

    /**
     * Polylines of the mapped route; mapRouteMain removes them from the map and refills the list
     * each time a route is drawn.
     */
    List<Polyline> mapLines = new ArrayList<>();
    /**
     * Stop markers placed by setMarkersMain; each call first removes these from the map before
     * adding the markers for the new tier or route.
     */
    List<Marker> mapMarkers = new ArrayList<>();
    /**
     * Bus icons, null until onMapReady loads them, so createBusMarker should only run once the map
     * is ready.
     */
    BitmapDescriptor busIcon = null;
    BitmapDescriptor busIconDirectional = null;

    /**
     * Tier the stop markers were last filtered for; ZoomListener updates it and mapRouteMain
     * reuses it, so a new route shows the markers that fit the current zoom.
     */
    ZOOM_LEVEL zoomTier = ZOOM_LEVEL.DEFAULT;
    /**
     * Fills the drawer list once RouteManager has routes; a new one is built and registered on
     * each resume.
     */
    RouteManager.OnRouteLoadedCallback setRouteListCallback;
    private DrawerLayout drawer;
    private String cityId = "1";
    private SlidingUpPanelLayout slidePanel;
    private GoogleMap myMap;
    /**
     * Bus markers keyed by the busNumber the endpoint reports; BusUpdater compares each response
     * against these keys, and mapRouteMain empties the map when the route changes.
     */
    private Map<String, Marker> busMarkers = new HashMap<>();
    /**
     * ZoomListener only redraws markers on camera changes while this is NORMAL.
     */
    INTERACTION_MODE mode = INTERACTION_MODE.NORMAL;
    /**
     * Location client, built anew by setInitialLocation and read by maybeGetLocation; it stays
     * null while location was off at every setup so far.
     */
    private GoogleApiClient client;

    /**
     * Receives stop marker taps and holds the slide panel; made in setupView before the map exists
     * and handed the map in onMapReady.
     */
    MarkerListener markerListener;

    RouteManager rm;
    /**
     * volatile because the Timer thread reads it in BusUpdater while the main thread sets it in
     * mapRouteMain.
     */
    volatile Route currentRoute;
    /**
     * Main-looper handler made in onStart; BusUpdater posts marker changes through it.
     */
    Handler mainHandler;
    /**
     * Runs BusUpdater; a cancelled Timer cannot schedule again, so onStart makes a new one each
     * time and onStop cancels it.
     */
    Timer busTrackerThread;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null the notify
     * button does nothing.
     */
    NotificationService.NotificationBinder notifBinder;

    public TrackBusFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Maintain the map view across this activity between configuration changes
        if (mView != null) {
            // A reused view still attached to the previous container must be detached first,
            // because a view can have only one parent and adding it again would throw.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        try {
            // Inflating the layout a second time can throw because the embedded map fragment id is
            // already registered; the old view is then reused, and only a new instance, which has
            // bound nothing yet, sets it up for itself.
            mView = inflater.inflate(R.layout.fragment_track_buss, container, false);
            setupView(inflater, mView);
        } catch (InflateException e) {
            /* map is already there, so its view is reused */
            if (drawer == null) setupView(inflater, mView);
        }

        // The map sits in a framework MapFragment registered in the activity's FragmentManager
        // under R.id.map, so it is looked up there; getMapAsync later delivers the map to
        // onMapReady on the main thread.
        MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        return mView;
    }

    /**
     * Bind UI objects and set up listeners and callbacks
     *
     * @param inflater inflater from onCreateView
     * @param mView    the Map view to draw the sliding panel over
     */
    private void setupView(LayoutInflater inflater, View mView) {
        assert mView != null;

        // drawer is set here first, so a non-null drawer marks an instance that has already bound
        // its views.
        drawer = mView.findViewById(R.id.map_drawer);
        slidePanel = mView.findViewById(R.id.sliding_layout);
        slidePanel.setPanelSlideListener(new BottomSlideListener());
        // The panel starts hidden; the close icon hides it again, and MarkerListener is handed the
        // panel below.
        slidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        // myMap is normally still null here, since onMapReady runs later; onMapReady passes the
        // real map through setMap.
        markerListener = new MarkerListener(slidePanel, myMap);

        final ListView routelist = mView.findViewById(R.id.map_route_list);
        // A reused view keeps the header it already has, so adding only when none exists avoids
        // stacking a second one; isSelectable false keeps header clicks from reaching onItemClick
        // as a route.
        if (routelist.getHeaderViewsCount() == 0)
            routelist.addHeaderView(inflater.inflate(R.layout.route_drawer_header, null),
                    null, false);

        // NotifyButtonAction asks the bound service whether an alert is pending to decide between
        // scheduling and cancelling.
        mView.findViewById(R.id.primary_action)
                .setOnClickListener(new NotifyButtonAction());

        mView.findViewById(R.id.secondary_action)
                .setOnClickListener(v -> drawer.openDrawer(Gravity.LEFT));

        mView.findViewById(R.id.ic_close_route_options)
                .setOnClickListener(v -> slidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN));
    }

    /**
     * Reads show_tutorial, true when never stored, so the tutorial opens on every resume until
     * something stores false.
     */
    private boolean showWelcome() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("show_tutorial", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showWelcome()) {
            Intent i = new Intent(getActivity(), TutorActivity.class);
            startActivity(i);
        }

        Intent notifIntent = new Intent(getActivity(), NotificationService.class);
        // Bound on every resume and unbound in onPause so the calls stay paired; BIND_AUTO_CREATE
        // creates the service if it is not running.
        getActivity().bindService(notifIntent, servConnection, Context.BIND_AUTO_CREATE);
        // Route loading and location setup rerun on every resume, not only on the first.
        initRouteManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The service keeps no callback into a paused fragment; onServiceConnected adds it back
        // on resume while an alert is pending.
        if (notifBinder != null) notifBinder.clearAction(notifAction);
        getActivity().unbindService(servConnection);
    }

    private ServiceConnection servConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to NotificationService; reflect a pending notification on the button
            notifBinder = (NotificationService.NotificationBinder) service;

            // The text view is looked up in the activity; if it is absent, the pending state is
            // not shown and notifAction is not registered.
            TextView buttonText = getActivity().findViewById(R.id.primary_action_text);
            if (buttonText != null && notifBinder.isPendingNotification()) {
                buttonText.setText(R.string.cancel);
                // Registering notifAction again lets the service reset the button when the pending
                // alert is sent.
                notifBinder.addAction(notifAction);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            notifBinder.clearAction(notifAction);
            notifBinder = null;
        }
    };

    /**
     * Send connection request to RouteManager and load the route list with available routes
     */
    private void initRouteManager() {
        // Without a network connection only a dialog is shown; the rest of the setup still runs.
        if (!HttpHelper.isNetworkConnectionAvailable(getActivity())) {
            (new AlertDialog.Builder(getActivity()))
                    .setMessage(R.string.no_connection_message)
                    .setTitle(R.string.no_connection_msg_title)
                    .create()
                    .show();
        }

        MainActivity activity = (MainActivity) getActivity();

        // The RouteManager comes from MainActivity and is kept across resumes; the cast requires
        // this fragment to be hosted by MainActivity.
        if (rm == null)
            rm = activity.getRouteData();

        final ListView routelist = mView.findViewById(R.id.map_route_list);
        routelist.setOnItemClickListener(this);

        // The callback is an inner class of RouteManager created with rm.new, so rm must be
        // non-null; requireNonNull throws at once otherwise.
        setRouteListCallback = Objects.requireNonNull(rm).new OnRouteLoadedCallback() {
            @Override
            public void routeLoaded(Map<String, Route> routes) {
                // Wrapped in runOnUiThread so the adapter is set on the main thread whatever
                // thread delivers routeLoaded.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Routes are copied in the map's iteration order, which becomes the drawer
                        // order.
                        List<Route> rl = new ArrayList<>(routes.values().size());
                        rl.addAll(routes.values());
                        routelist.setAdapter(new RouteListAdapter(getActivity(), rl));
                    }
                });
            }
        };

        rm.doOnLoad(setRouteListCallback);

        // Location setup runs after the list callback is registered.
        setInitialLocation();
    }

    /**
     * Attempts to get the user's last known location. Requests the location permission if it
     * has not been granted
     *
     * @param client THe GApi client connection to get the location from
     * @return the last known location if possible, null otherwise
     */
    @Nullable
    private LatLng maybeGetLocation(GoogleApiClient client) {
        LatLng myloc = null;
        if (client != null) {
            // Either fine or coarse permission is enough; with neither, fine location is requested
            // without forcing and this call returns null.
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                checkLocationPermissions(false);
            } else {
                // A device with no cached fix gives null here, which callers treat as location
                // unavailable.
                Location loc = LocationServices.FusedLocationApi
                        .getLastLocation(client);
                if (loc != null) {
                    myloc = new LatLng(loc.getLatitude(), loc.getLongitude());
                }
            }
        }

        return myloc;
    }

    private void checkLocationPermissions(boolean force) {
        // Without force, the request is skipped when the system reports a rationale should be
        // shown, that is after the user declined; onMapReady forces it, while maybeGetLocation
        // does not.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) || force) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
    }

    /**
     * Displays an alert dialog if location is not enabled on this device
     *
     * @return True if location is enabled, false otherwise
     */
    private boolean requireLocationEnabled() {
        // When location is off, false is returned at once without waiting for the dialog;
        // setInitialLocation then builds no client, and retryLocationServices can set it up later.
        if (GeoUtil.isLocationEnabled(getActivity())) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.no_location_msg_title);
            builder.setMessage(R.string.no_location_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The yes button opens the system location settings screen.
                    getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });

            // The no button only dismisses the dialog.
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
            return false;
        }
    }

    /**
     * Connects to location services and maps the current route, or the default route if none
     * is selected yet
     */
    private void setInitialLocation() {
        if (requireLocationEnabled()) {
            // onConnected runs after the client connects and decides which route to draw first.
            GoogleApiClient.ConnectionCallbacks cb = new
                    GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // currentRoute is set by mapRouteMain, so after a route was chosen a
                            // resume redraws it instead of a default route.
                            if (currentRoute == null) {
                                LatLng myLoc = maybeGetLocation(client);
                                if (myLoc != null) {
                                    // With a location, the route keyed "10" is mapped once
                                    // RouteManager has loaded routes; the branch without a
                                    // location below maps the same key.
                                    rm.doOnLoad(Objects.requireNonNull(rm)
                                            .new OnRouteLoadedCallback() {
                                        @Override
                                        public void routeLoaded(Map<String, Route> routes) {
                                            // TODO: add option to select default route
                                            mapRoute(routes.get("10"), null);
                                        }
                                    });
                                }
                                else {
                                    // load default route if we can't get location
                                    rm.doOnLoad(Objects.requireNonNull(rm)
                                            .new OnRouteLoadedCallback() {
                                        @Override
                                        public void routeLoaded(Map<String, Route> routes) {
                                            // TODO: add option to select default route
                                            mapRoute(routes.get("10"), null);
                                        }
                                    });
                                }
                            } else {

                                // mapRoute posts the redraw to the UI thread, since this callback
                                // need not run there.
                                mapRoute(currentRoute, null);
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    };

            // Each resume builds a new client, so the one an earlier resume built is let go.
            if (client != null) client.disconnect();
            // The client uses both the location and Places geo data APIs; on failure it only logs,
            // leaving a built but unconnected client that retryLocationServices can connect again.
            client = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(cb)
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.e("LOC", "Failed to connect to location services");

                        }
                    })
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .build();

            // connect returns at once; onConnected or onConnectionFailed reports the outcome.
            client.connect();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Made from the activity's main looper so BusUpdater's posts run on the UI thread.
        mainHandler = new Handler(getActivity().getMainLooper());
        busTrackerThread = new Timer();
        // The first poll runs at once with delay 0, then every 3000 ms on the Timer's thread.
        busTrackerThread.schedule(new BusUpdater(), 0, 3000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops future polls; a new Timer is made in the next onStart.
        busTrackerThread.cancel();
    }

    /**
     * Configure listeners, icons and the initial camera on a newly initialized GMap
     *
     * @param googleMap Map that should be configured to handle this application's UI mode
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map that arrives after this fragment was replaced (a rotation restores one and the
        // activity shows another) belongs to the fragment now showing it.
        if (!isAdded()) return;
        myMap = googleMap;

        // ZoomListener redraws stop markers when the zoom tier changes; MapClickListener does
        // nothing.
        myMap.setOnCameraChangeListener(new ZoomListener());
        myMap.setOnMapClickListener(new MapClickListener());
        myMap.setOnMarkerClickListener(markerListener);

        // markerListener was built in setupView without this map, so it is given the map now.
        markerListener.setMap(myMap);

        // The on-map location button is hidden while the location dot below may still be enabled.
        myMap.getUiSettings().setMyLocationButtonEnabled(false);

        myMap.setInfoWindowAdapter(new MultilineInfoWindow(getContext()));

        // Initial camera on fixed coordinates at zoom 13, kept until a mapped route animates the
        // camera to its bounds.
        LatLng freddy = new LatLng(45.9340789, -66.6282072);
        myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(freddy, 13));

        // Icons are created here because BitmapDescriptorFactory can be used only after the map
        // system is initialized.
        busIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_bus);
        busIconDirectional = BitmapDescriptorFactory.fromResource(R.drawable.icon_bus_arrow);

        // The location dot needs a location permission; without one the request is forced, and the
        // dot stays off until a later onMapReady finds the permission.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkLocationPermissions(true);
        } else {
            myMap.setMyLocationEnabled(true);
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the header-wrapped adapter, so a position counted with
        // the header still yields the matching Route.
        Route r = (Route) parent.getItemAtPosition(position);
        mapRoute(r, null);

        drawer.closeDrawers();
    }

    /**
     * Can be called from any thread; map objects may only be changed on the UI thread, so the work
     * is posted there.
     */
    private void mapRoute(Route r, @Nullable Stop focusStop) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapRouteMain(r, focusStop);
            }
        });
    }

    private void mapRouteMain(Route r, @Nullable Stop focusStop) {
        // Set first so BusUpdater polls the new route from its next tick.
        currentRoute = r;
        for (Polyline p : mapLines) {
            p.remove();
        }
        mapLines.clear();

        // Bus markers belong to the previous route, so they go; BusUpdater recreates them for the
        // new one.
        for (Marker m : busMarkers.values()) {
            m.remove();
        }
        busMarkers.clear();

        // Bounds start at the first point of the first path, so the route needs at least one path
        // with one point or get(0) throws.
        LatLng stopPos = r.getPaths().get(0).getPath().get(0);
        double upperLat =  stopPos.latitude;
        double lowerLat =  upperLat;
        double upperLong = stopPos.longitude;
        double lowerLong = upperLong;
        for (StyledPath p : r.getPaths()) {
            mapLines.add(myMap.addPolyline(p.getPolyLine()));

            // Widens the box to the min and max latitude and longitude over every point of every
            // path.
            for (LatLng pathpoint : p.getPath()) {
                if (lowerLat > pathpoint.latitude)
                    lowerLat = pathpoint.latitude;

                if (upperLat < pathpoint.latitude)
                    upperLat = pathpoint.latitude;

                if (lowerLong > pathpoint.longitude)
                    lowerLong = pathpoint.longitude;

                if (upperLong < pathpoint.longitude)
                    upperLong = pathpoint.longitude;
            }
        }

        // Margins in degrees: 0.002 south, west and east, 0.006 north; a route spanning latitudes
        // 45.90 to 45.95 gets bounds from 45.898 to 45.956.
        LatLngBounds llb = new LatLngBounds(new LatLng(lowerLat- 0.002, lowerLong - 0.002),
                new LatLng(upperLat + 0.006, upperLong + 0.002));

        // 16 is padding in pixels around the bounds, not a zoom; the bounds form with padding
        // needs the map view to be laid out already.
        myMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, 16));

        // Stop markers follow the current tier; if the camera animation changes the tier,
        // ZoomListener redraws them.
        setMarkersMain(r, zoomTier, focusStop);
    }

    /**
     * Thread-hopping form used by ZoomListener; the work is posted to the UI thread like mapRoute.
     */
    private void setMarkers(Route r, ZOOM_LEVEL zoom, @Nullable Stop focusStop) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMarkersMain(r, zoom, focusStop);
            }
        });
    }

    private void setMarkersMain(Route r, ZOOM_LEVEL zoom, @Nullable Stop focusStop) {
        // A null route, as when the camera moves before any route is mapped, leaves the markers as
        // they are.
        if (r != null) {
            for (Marker m : mapMarkers) {
                m.remove();
            }
            // markerListener forgets the old markers before new ones are registered below.
            markerListener.clear();

            for (RouteMarker routeMarker : r.getMarkers()) {

                boolean isFocus = false;
                if (focusStop != null && focusStop.getPosition() == routeMarker.getPosition()) {
                    isFocus = true;
                }

                // compareTo on an enum compares declaration order, so a marker shows when the
                // current tier is declared at or after its own tier, or when it is the focus stop.
                if (zoom.compareTo(routeMarker.getZoomLevel()) >= 0 || isFocus) {
                    Marker m = myMap.addMarker(routeMarker.build());

                    mapMarkers.add(m);

                    // Only BrewhopperMarker entries are registered with markerListener for tap
                    // handling.
                    if (routeMarker instanceof BrewhopperMarker) {
                        markerListener.addMarker((BrewhopperMarker) routeMarker, m);
                    }

                    if (isFocus) {
                        // The focus stop opens its info window and the camera pans to it.
                        m.showInfoWindow();
                        myMap.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                    }
                }
            }
        }
    }

    private Marker createBusMarker(LatLng pos, String name) {
        // zIndex 100 draws the bus above markers with a lower zIndex, and the 0.5, 0.5 anchor
        // centres the icon on the reported position.
        Marker newMarker = myMap.addMarker(new MarkerOptions()
                .position(pos)
                .title(name)
                .icon(busIcon)
                .zIndex(100.0f)
                .anchor(0.5f, 0.5f));

        // Keyed by the busNumber so BusUpdater finds and moves this marker on later ticks.
        busMarkers.put(name, newMarker);
        return newMarker;
    }

    public void retryLocationServices() {
        // Sets location services up as the start does when they were off then (client is null);
        // otherwise reconnects only when not already connecting or connected.
        if (client == null) {
            setInitialLocation();
        } else if (!client.isConnecting() && !client.isConnected()) {
            client.connect();
        }
    }

    /**
     * Callback for sliding up panel.
     */
    private class BottomSlideListener implements SlidingUpPanelLayout.PanelSlideListener {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }

        @Override
        public void onPanelCollapsed(View panel) {

        }

        @Override
        public void onPanelExpanded(View panel) {

        }

        @Override
        public void onPanelAnchored(View panel) {

        }

        @Override
        public void onPanelHidden(View panel) {

        }
    }

    /**
     * Only NORMAL is tested, in ZoomListener.
     */
    private enum INTERACTION_MODE {
        NORMAL, SET_LOC
    }

    private class ZoomListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (mode == INTERACTION_MODE.NORMAL) {
                float zoom = cameraPosition.zoom;
                // fromFloat turns the continuous zoom into a tier; markers are redrawn only when
                // the tier changes, not on every pan or small zoom step.
                ZOOM_LEVEL tier = ZOOM_LEVEL.fromFloat(zoom);
                if (tier != zoomTier) {
                    zoomTier = tier;
                    // setMarkers posts the redraw to the UI thread.
                    setMarkers(currentRoute, zoomTier, null);
                }
            }
        }
    }

    private class MapClickListener implements GoogleMap.OnMapClickListener {
        @Override
        public void onMapClick(LatLng latLng) {
        }
    }

    /**
     * Thread that periodically queries the brewhopper service for current locations for all
     * in service buss
     * <p>
     * This runs on a background thread handler, so changes in UI need to be posted
     */
    private class BusUpdater extends TimerTask {
        @Override
        public void run() {
            // Nothing is polled before a route is mapped or when the route's short name contains
            // an asterisk.
            if (currentRoute != null && !currentRoute.getShortName().contains("*")) {
                try {

                    // The short name is appended as the final path segment without encoding.
                    URL busURL = new URL("https://shuttle.example/api/bus/route/"
                            + currentRoute.getShortName());
                    // sendRequest runs here on the Timer thread; a response equal to ERR is
                    // dropped and no markers change.
                    final String rsp = HttpHelper.sendRequest(busURL, "GET", null,
                            AppConstants.AuthHeaders);

                    if (!"ERR".equals(rsp)) {
                        // This task runs on the Timer's own thread, so marker changes are posted
                        // to the main looper through the handler made in onStart, which a tick
                        // still running after the fragment left can use too.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray bArray = new JSONArray(rsp);
                                    // use this to determine entries that are no longer in
                                    // the local cache, and thus need to be purged
                                    Set<String> leftovers = new HashSet<>();
                                    // Starts from every known bus id and strikes each one the
                                    // response reports; with known {3, 7} and a response of {7,
                                    // 9}, bus 9 is created, 7 is moved and 3 is removed.
                                    leftovers.addAll(busMarkers.keySet());

                                    // add new entries and update existing ones
                                    for (int i = 0; i < bArray.length(); i++) {
                                        JSONObject track = bArray.getJSONObject(i);
                                        // busNumber, lat and long must all be present; a missing
                                        // key throws JSONException and abandons the rest of this
                                        // update, removals included.
                                        String busID = track.getString("busNumber");
                                        LatLng location =
                                                new LatLng(track.getDouble("lat"), track.getDouble("long"));

                                        Marker current = busMarkers.get(busID);
                                        if (current == null) {
                                            createBusMarker(location, busID);
                                        } else {
                                            LatLng cPos = current.getPosition();
                                            // A distance of zero changes nothing; a move of at
                                            // most 5 in DistBetween's units resets the plain icon
                                            // with no rotation, a longer move keeps the current
                                            // icon and rotation, and the position updates either
                                            // way.
                                            float dist = GeoUtil.DistBetween(cPos, location);
                                            if (dist != 0) {
                                                if (!(dist > 5)) {
                                                    current.setRotation(0);
                                                    current.setIcon(busIcon);
                                                }

                                                current.setPosition(location);
                                            }
                                        }

                                        leftovers.remove(busID);
                                    }

                                    // Remove all elements from the map that have not been
                                    // reported.
                                    for (String s : leftovers) {
                                        // Removing entries from busMarkers here is allowed because
                                        // the loop iterates the separate leftovers set.
                                        Marker m = busMarkers.get(s);
                                        m.remove();
                                        busMarkers.remove(s);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (MalformedURLException | SocketException ex) {
                    // A connection error skips only this tick; the Timer runs the next one on
                    // schedule.
                    Log.w("BUS_UPD", "Connect error");
                }
            }
        }
    }

    /**
     * Called by NotificationService when it sends an alert; a NEAR type resets the button text and
     * returns true, any other type returns false.
     */
    private NotificationService.OnNotificationSentAction notifAction =
            new NotificationService.OnNotificationSentAction() {
                @Override
                public boolean notificationSent(NOTIF_TYPE type) {
                    boolean forceRefresh = false;
                    if (type == NOTIF_TYPE.NEAR) {
                        forceRefresh = true;
                        // Posted through a main-looper handler so the text changes on the UI
                        // thread whatever thread calls this.
                        new Handler(getActivity().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                TextView buttonText = getActivity().findViewById(R.id.primary_action_text);
                                if (buttonText != null) {
                                    buttonText.setText(R.string.notify);
                                }
                            }
                        });
                    }
                    return forceRefresh;
                }
            };

    private class NotifyButtonAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Until the service is bound, taps are ignored.
            if (notifBinder != null) {
                if (notifBinder.isPendingNotification()) {
                    cancelNotification(v);
                } else {
                    showNotification(v);
                }
            }
        }

        private void cancelNotification(View v) {
            // The service gets an intent without the near-stop extras; the button returns to
            // notify and notifAction is unregistered.
            Intent i = new Intent(getActivity(), NotificationService.class);
            getActivity().startService(i);
            ((TextView) v.findViewById(R.id.primary_action_text))
                    .setText(R.string.notify);
            notifBinder.clearAction(notifAction);
        }

        private void showNotification(View v) {
            Intent i = new Intent(getActivity(), NotificationService.class);

            // A location is needed first; a null result ends with a toast and nothing is
            // scheduled.
            LatLng myLoc = maybeGetLocation(client);
            if (myLoc == null) {
                Toast.makeText(getActivity(),
                        "Can't schedule notification: Location not available.",
                        Toast.LENGTH_LONG)
                        .show();
            } else {

                // The first element is taken as the closest stop; a null or empty result gives the
                // generic error toast.
                Stop[] close = rm.findClosestStops(maybeGetLocation(client));
                if (close != null && close.length > 0) {
                    Stop closest = close[0];
                    Log.d("TBF", "Closest: " + closest.getName());
                    // getNextStopTimestamp(null) gives the next arrival; null is reported as the
                    // shuttle not being in service.
                    Date nextTime = closest.getNextStopTimestamp(null);
                    if (nextTime != null) {
                        if (closest instanceof BrewhopperRoute.BrewhopperStop) {
                            BrewhopperRoute.BrewhopperStop bhClosest = (BrewhopperRoute.BrewhopperStop) closest;

                            i.putExtra(NotificationService.EXTRA_NEAR_LAT,
                                    bhClosest.getPosition().latitude);
                            i.putExtra(NotificationService.EXTRA_NEAR_LNG,
                                    bhClosest.getPosition().longitude);
                            // A BrewhopperStop also gets a timed alert 600000 ms, ten minutes,
                            // before the next arrival; an arrival at t ms schedules it at t minus
                            // 600000.
                            i.putExtra(NotificationService.EXTRA_TIMED_NOTIF, nextTime.getTime() - 600000);
                        } else {
                            // Any other stop sends only its position and no timed extra.
                            i.putExtra(NotificationService.EXTRA_NEAR_LAT, closest.getPosition().latitude);
                            i.putExtra(NotificationService.EXTRA_NEAR_LNG, closest.getPosition().longitude);
                        }
                        getActivity().startService(i);
                        Toast.makeText(getActivity(), "You will be notified when the" +
                                " shuttle approaches your nearest stop", Toast.LENGTH_LONG).show();
                        ((TextView) v.findViewById(R.id.primary_action_text))
                                .setText(R.string.cancel);
                        // notifAction is registered so the service can reset the button once this
                        // alert is sent.
                        notifBinder.addAction(notifAction);
                    } else {
                        Toast.makeText(getActivity(), "Can't schedule: shuttle not in service",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Error scheduling notification.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
