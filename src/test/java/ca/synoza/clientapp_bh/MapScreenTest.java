/*
 * Robolectric tests of the map screen: the route drawer and picking routes, hiding stop markers by
 * zoom, and the stop detail panel. They also cover the info window and the dialogs for no network
 * and location switched off. Further tests cover the permission request and drawing the route once
 * the permission arrives. Tests that expect no route use run.launch, because run.start waits for a
 * drawn line.
 */
package ca.synoza.clientapp_bh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.synoza.clientapp_bh.activity.MainActivity;
import ca.synoza.utils.AppConstants;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void drawerListsRoutesAndPickingOneDrawsIt() {
        run.start();
        run.view(R.id.secondary_action).performClick();
        AppRun.waitFor(run::drawerOpen);

        ListView list = (ListView) run.view(R.id.map_route_list);
        List<String> names = new ArrayList<>();
        // Row 0 is the list's header, so the loop starts at 1; each route row's stripe colour must
        // match the colour of its Route item.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
            assertEquals(((ca.synoza.clientapp_bh.route.Route) list.getItemAtPosition(i)).getColour(),
                    ((ColorDrawable) row.findViewById(R.id.list_item_stripe).getBackground()).getColor());
        }
        assertEquals("[Downtown Loop, Northside Hop, Late Night Express, All Routes]", names.toString());

        // With the header at position 0, position 2 is the second route, Northside Hop, which is
        // drawn with its own colour and four stops.
        list.performItemClick(null, 2, 0);
        AppRun.waitFor(() -> !run.drawerOpen());
        GoogleMap map = run.map();
        assertEquals(1, map.getPolylines().size());
        assertEquals(0xff2e7d32, map.getPolylines().get(0).getColor());
        assertEquals("Nashwaak Ale Works", map.getMarkers().get(0).getTitle());
        assertEquals(4, map.getMarkers().size());
        LatLng target = map.getCameraPosition().target;
        // The camera must move to a point inside this latitude and longitude box after the route
        // is picked.
        assertTrue(target.latitude > 45.970 && target.latitude < 45.982);
        assertTrue(target.longitude > -66.64 && target.longitude < -66.589);

        // Position 4 is All Routes, which draws all three lines and shows no stop markers.
        list.performItemClick(null, 4, 0);
        AppRun.waitFor(() -> map.getPolylines().size() == 3);
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void zoomingOutHidesStopMarkersAndBackShowsThem() {
        run.start();
        GoogleMap map = run.map();
        LatLng centre = map.getCameraPosition().target;
        // Zoom 11.9 hides every stop marker and 12 brings the four back, so the cut-off lies
        // between those two levels.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 11.9f));
        AppRun.waitFor(() -> map.getMarkers().isEmpty());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 12f));
        AppRun.waitFor(() -> map.getMarkers().size() == 4);
    }

    @Test
    public void tappingAStopShowsItsDetailsAndCloseHidesThem() {
        run.start();
        GoogleMap map = run.map();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) run.view(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());

        // Marker 1 is the second stop of route 10, matching the order in MainActivityTest; tapping
        // it fills and expands the bottom panel.
        map.clickMarker(map.getMarkers().get(1));
        waitForPanel(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals("Old Mill Brewing", text(R.id.bottom_drawer_title));
        assertEquals("80 York St, Fredericton NB", text(R.id.stop_detail_addr));
        assertEquals("http://oldmill.example", text(R.id.stop_detail_link));
        assertEquals("506-555-0111", text(R.id.stop_detail_phone));
        // schedule: "3 15 22 4 15 22 5 15 23.5 6 12 23.5 7 12 23.5"
        String[] byDay = {"Closed", "Closed", "03:00PM - 10:00PM", "03:00PM - 10:00PM",
                "03:00PM - 11:30PM", "12:00PM - 11:30PM", "12:00PM - 11:30PM"};
        // byDay is indexed by DAY_OF_WEEK ordinal with Sunday at 0. Days 1 and 2 are missing from
        // the schedule, so they read Closed, and the entry 5 15 23.5 gives index 4, Thursday,
        // 03:00PM - 11:30PM. Only the current day's row is asserted.
        assertEquals(byDay[AppConstants.DAY_OF_WEEK.today().ordinal()], text(R.id.stop_detail_hours));

        // The close icon must slide the panel back to HIDDEN.
        run.view(R.id.ic_close_route_options).performClick();
        waitForPanel(panel, SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Test
    public void infoWindowShowsTitleAndEveryLineOfTheSnippet() {
        run.start();
        // The snippet holds a line break, and both lines must reach the second child of the
        // vertical info window layout, with the title in the first.
        Marker m = run.map().addMarker(new MarkerOptions().position(new LatLng(45.96, -66.64))
                .title("Stop A").snippet("Next departures: 10:15\nPreviously left at: 9:45"));
        m.showInfoWindow();
        LinearLayout window = (LinearLayout) run.map().getInfoWindow();
        assertEquals("Stop A", ((TextView) window.getChildAt(0)).getText().toString());
        TextView snippet = (TextView) window.getChildAt(1);
        assertEquals("Next departures: 10:15\nPreviously left at: 9:45", snippet.getText().toString());
    }

    @Test
    public void noNetworkShowsTheNoConnectionDialog() {
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes HttpHelper.isNetworkConnectionAvailable false, which should
        // raise the no connection dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        run.launch();
        assertEquals(run.app.getString(R.string.no_connection_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void locationOffAsksToOpenTheLocationSettings() {
        // With both providers off, GeoUtil.isLocationEnabled is false and the launch shows the
        // location dialog.
        locationOff();
        MainActivity main = run.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(run.app.getString(R.string.no_location_msg_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true just idles the main looper once, letting the button's
        // click reach the activity.
        AppRun.waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutThePermissionTheMapAsksForIt() {
        // With both location permissions denied, the map must request the fine one with code 2 and
        // leave its my-location layer off.
        shadowOf(run.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = run.launch();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(run.map().isMyLocationEnabled());
    }

    @Test
    public void grantingThePermissionAfterLocationIsTurnedOnDrawsTheRoute() {
        // Both location and permission are missing at launch, so no route is drawn at first.
        LocationManager lm = locationOff();
        shadowOf(run.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = run.launch();
        AppRun.waitFor(() -> true);
        assertTrue(run.map().getPolylines().isEmpty());

        // GPS alone is enough, since GeoUtil.isLocationEnabled accepts either provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calling the result callback with code 2 directly stands in for the platform dialog;
        // MainActivity passes it to retryLocationServices, which must draw route 10.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.waitFor(() -> !run.map().getPolylines().isEmpty());
        assertEquals(0xff1565c0, run.map().getPolylines().get(0).getColor());
    }

    /** Turns both location providers off, as the device's location switch does. */
    private LocationManager locationOff() {
        LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return lm;
    }

    /** Waits for the panel to settle in the state, running the frames that slide it. */
    private static void waitForPanel(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) {
        AppRun.waitFor(() -> {
            // computeScroll advances the slide animation; without it the panel would never settle
            // in the awaited state.
            panel.computeScroll();
            return panel.getPanelState() == state;
        });
    }

    private String text(int id) {
        // Reads the text of a TextView in the current activity by id.
        return ((TextView) run.view(id)).getText().toString();
    }
}
