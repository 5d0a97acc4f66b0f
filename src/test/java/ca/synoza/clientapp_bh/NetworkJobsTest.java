/*
 * Robolectric tests of the app's network work against the server that AppRun starts. Bus devices
 * report their positions to that server, and the tests watch bus markers appear, move and vanish
 * on the map. Other tests cover arrival alerts through NotificationService, the status screen for
 * several riders, and sending feedback. The rest cover place search with its geocoder fallback.
 * Some tests capture AsyncTask work with ShadowPausedAsyncTask.overrideExecutor and run it after
 * the screen has changed, to check late results against a new fragment or a recreated activity.
 */
package ca.synoza.clientapp_bh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ca.synoza.clientapp_bh.activity.MainActivity;
import ca.synoza.clientapp_bh.adapter.SearchResultAdapter;
import ca.synoza.clientapp_bh.service.NotificationService;
import ca.synoza.utils.AppConstants;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @Rule
    public final AppRun run = new AppRun();

    /** What a bus's own device does: reports its route and position to the feed. */
    private void report(String bus, String route, double lat, double lng) throws Exception {
        // Posts straight to the server with HttpURLConnection, not through HttpHelper, acting as
        // the bus rather than the app.
        HttpURLConnection c = (HttpURLConnection) new URL(run.server.url() + "/api/bus/report").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The JSON uses the keys busNumber, route, lat and long; any status other than 200
            // fails the test.
            out.write(new JSONObject().put("busNumber", bus).put("route", route)
                    .put("lat", lat).put("long", lng).toString().getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Bus markers are titled with the bus number; null when no marker matches.
     */
    private Marker busMarker(String bus) {
        for (Marker m : run.map().getMarkers()) {
            if (m.getTitle().equals(bus)) return m;
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    @Test
    public void busesOnTheDrawnRouteAppearMoveAndGo() throws Exception {
        // Bus 8 reports on route 11 while the map draws route 10 after start, so only bus 7 should
        // get a marker.
        report("7", "10", 45.9600, -66.6450);
        report("8", "11", 45.9720, -66.6280);
        run.start();
        AppRun.waitFor(() -> busMarker("7") != null);
        Marker seven = busMarker("7");
        assertNull(busMarker("8"));

        report("7", "10", 45.9610, -66.6400);
        AppRun.waitFor(() -> seven.getPosition().equals(new LatLng(45.9610, -66.6400)));
        // A new position must move the existing Marker object rather than replace it with a new
        // one.
        assertSame(seven, busMarker("7"));

        // Moving bus 7 onto route 11 must remove its marker from the route 10 map.
        report("7", "11", 45.9700, -66.6300);
        AppRun.waitFor(() -> busMarker("7") == null);

        report("9", "10", 45.9620, -66.6420);
        AppRun.waitFor(() -> busMarker("9") != null);
        // With the server stopped, bus 9's marker must keep its last position for at least 3.5 s
        // instead of being cleared or moved.
        run.server.stop();
        long end = System.currentTimeMillis() + 3500;
        AppRun.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(new LatLng(45.9620, -66.6420), busMarker("9").getPosition());
    }

    @Test
    public void notifyAlertsWhenABusReachesTheNearestStopAndCancelClearsIt() throws Exception {
        // A last location beside a route 10 stop makes that stop the nearest one for the alert.
        run.setLastLocation(45.9590, -66.6510); // by Old Mill Brewing, route 10
        run.start();
        View button = run.view(R.id.primary_action);

        // The first click schedules an alert and turns the label to Cancel. The service intent
        // carries the nearest stop's latitude and a positive timed notification value.
        button.performClick();
        assertEquals("Cancel", text(R.id.primary_action_text));
        Intent started = shadowOf(run.app).peekNextStartedService();
        assertEquals(45.9589, started.getDoubleExtra(NotificationService.EXTRA_NEAR_LAT, 0), 1e-9);
        assertTrue(started.getLongExtra(NotificationService.EXTRA_TIMED_NOTIF, 0) > 0);
        // Started service intents are handed to the service by hand through AppRun, since nothing
        // else runs onStartCommand here.
        run.deliverServiceIntents();
        NotificationService.NotificationBinder binder =
                (NotificationService.NotificationBinder) run.service.onBind(null);
        assertTrue(binder.isPendingNotification());

        // A second click cancels the alert, leaving nothing pending and the label back at Notify.
        button.performClick();
        run.deliverServiceIntents();
        assertFalse(binder.isPendingNotification());
        assertEquals("Notify", text(R.id.primary_action_text));

        button.performClick();
        run.deliverServiceIntents();
        // After re-arming, bus 5 reports beside the stop. Notification 1 must then say it is here
        // and give the departure in minutes, with the button reset and nothing pending.
        report("5", "10", 45.9592, -66.6514);
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.waitFor(() -> "Notify".equals(text(R.id.primary_action_text)));
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("shuttle 5 is here, departs in 2 mins", shadowOf(n).getContentText().toString());
        assertFalse(binder.isPendingNotification());
    }

    @Test
    public void anAlertArrivingAfterTheMapWasLeftIsShownWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on any thread are gathered through the default handler, and the finally block
        // restores the old handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            run.setLastLocation(45.9590, -66.6510);
            MainActivity main = run.start();
            run.view(R.id.primary_action).performClick();
            run.deliverServiceIntents();
            // The map is left for the feedback screen before the bus arrives, so the alert lands
            // while the map fragment is gone.
            shadowOf(main).clickMenuItem(R.id.action_feedback);
            AppRun.waitFor(() -> run.view(R.id.feedback_text) != null);
            report("5", "10", 45.9592, -66.6514);
            NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
            AppRun.waitFor(() -> shadowOf(nm).getNotification(1) != null
                    && shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString().contains("is here"));
            // The test waits one more second so that late callbacks can fail before the crash list
            // is checked.
            long end = System.currentTimeMillis() + 1000;
            AppRun.waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void notifyWithoutALocationSaysSo() {
        // No last location is set, so the click must only toast and start no service.
        run.start();
        run.view(R.id.primary_action).performClick();
        assertEquals("Can't schedule notification: Location not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(run.app).peekNextStartedService());
    }

    /**
     * A non-empty service status value marks the moment the status figures have arrived.
     */
    private void showStatus() {
        MainActivity main = run.start();
        shadowOf(main).clickMenuItem(R.id.action_status);
        AppRun.waitFor(() -> run.view(R.id.service_status_value) != null
                && text(R.id.service_status_value).length() > 0);
    }

    @Test
    public void statusWithoutSignInShowsZeroAndAnError() {
        showStatus();
        assertEquals("0", text(R.id.ticket_value));
        assertEquals("Error", text(R.id.service_status_value));
        assertEquals("Unavailable", text(R.id.touchpass_status_value));
    }

    @Test
    public void statusShowsTheRidersCountsAndEachPopupOpens() {
        // The NFC feature, hardware and adapter must all be on for the touch pass to read
        // Available.
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(run.app)).setEnabled(true);
        // The header goes into the shared AuthHeaders map, which AppRun.after clears after every
        // test.
        AppConstants.AuthHeaders.put("Authorization", "Token rider-alice-7f3k");
        showStatus();
        assertEquals("7", text(R.id.ticket_value));
        assertEquals("30", text(R.id.pass_value));
        assertEquals("Active", text(R.id.service_status_value));
        assertEquals("Available", text(R.id.touchpass_status_value));

        // Each pair holds a container id and the string its popup must show; performLongClick
        // returns true only when a listener handled it.
        int[][] popups = {{R.id.pass_container, R.string.info_passview},
                {R.id.ticket_container, R.string.info_ticketview},
                {R.id.service_container, R.string.info_status},
                {R.id.touchpass_container, R.string.info_nfc}};
        for (int[] p : popups) {
            assertTrue(run.view(p[0]).performLongClick());
            assertEquals(run.app.getString(p[1]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void leavingStatusBeforeItsFiguresArriveGoesBackToTheMap() {
        MainActivity main = run.start();
        List<Runnable> held = new ArrayList<>();
        // Status work is captured instead of run, so its figures can arrive only after the map is
        // back. Running it must not bring the status views back.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        shadowOf(main).clickMenuItem(R.id.action_status);
        // Exactly one task is expected to have been queued by opening the status screen.
        AppRun.waitFor(() -> held.size() == 1);
        shadowOf(main).clickMenuItem(R.id.action_map);
        AppRun.waitFor(() -> run.view(R.id.map_drawer) != null);
        held.get(0).run();
        AppRun.waitFor(() -> true);
        assertNull(run.view(R.id.service_status_value));
    }

    @Test
    public void statusShowsNegativeCountsAsZeroAndRefusedTokensAsAnError() {
        AppConstants.AuthHeaders.put("Authorization", "Token rider-carol-5x1z");
        // This rider's negative counts must show as 0 while the service still reads Active.
        showStatus();
        assertEquals("0", text(R.id.ticket_value));
        assertEquals("0", text(R.id.pass_value));
        assertEquals("Active", text(R.id.service_status_value));

        // The first activity is destroyed before a second start; a token that the server refuses
        // must turn the service status to Error.
        run.controller.pause().stop().destroy();
        AppConstants.AuthHeaders.put("Authorization", "Token nobody");
        showStatus();
        assertEquals("Error", text(R.id.service_status_value));
    }

    @Test
    public void feedbackIsSentAndClearedOrKeptWhenTheServerIsDown() throws Exception {
        MainActivity main = run.start();
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        AppRun.waitFor(() -> run.view(R.id.feedback_text) != null);
        ((Spinner) run.view(R.id.feedback_spinner)).setSelection(1);
        EditText text = (EditText) run.view(R.id.feedback_text);
        text.setText("The 10 was early today");
        run.view(R.id.feedback_button).performClick();
        // On success the toast shows and the text field is emptied; the server keeps the body,
        // which also carries platform android.
        AppRun.waitFor(() -> "Feedback sent successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        JSONObject sent = new JSONObject(run.server.feedback().get(0));
        assertEquals("Problem", sent.getString("type"));
        assertEquals("The 10 was early today", sent.getString("feedback"));
        assertEquals("android", sent.getString("platform"));

        // With the server stopped, the toast must begin with ERROR and the typed text must stay in
        // the field.
        run.server.stop();
        text.setText("Please add a stop");
        run.view(R.id.feedback_button).performClick();
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
        assertEquals("Please add a stop", text.getText().toString());
    }

    @Test
    public void feedbackSentAsThePhoneTurnsStillSaysItWasSent() throws Exception {
        MainActivity main = run.start();
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        AppRun.waitFor(() -> run.view(R.id.feedback_text) != null);
        ((EditText) run.view(R.id.feedback_text)).setText("Thanks for the late run");
        List<Runnable> held = new ArrayList<>();
        // The send is held while the activity is recreated, then run. The success toast must still
        // appear and the server must still receive the text.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        run.view(R.id.feedback_button).performClick();
        run.controller.recreate();
        held.get(0).run();
        AppRun.waitFor(() -> "Feedback sent successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Thanks for the late run", new JSONObject(run.server.feedback().get(0)).getString("feedback"));
    }

    @Test
    public void searchSuggestsPlacesAndChoosingOneListsIt() {
        run.start();
        AutoCompleteTextView box = (AutoCompleteTextView) run.view(R.id.search_box);
        ListView results = (ListView) run.view(R.id.search_results);
        box.setText("ba");
        AppRun.waitFor(() -> true);
        // Two letters bring no suggestions, while three letters below bring two, in the order the
        // server returns them.
        assertEquals(0, box.getAdapter().getCount());

        box.setText("bak");
        AppRun.waitFor(() -> box.getAdapter().getCount() == 2);
        assertEquals("Riverfront Bakery", box.getAdapter().getItem(0));
        assertEquals("Northside Bakery", box.getAdapter().getItem(1));

        // Clicking a suggestion's row searches for it, fills the results list with one entry, and
        // hides the progress view.
        box.getAdapter().getView(1, null, results).performClick();
        AppRun.waitFor(() -> results.getAdapter() != null);
        ListAdapter found = results.getAdapter();
        assertEquals(1, found.getCount());
        View row = found.getView(0, null, results);
        assertEquals("Northside Bakery", ((TextView) row.findViewById(R.id.search_result_primary)).getText().toString());
        assertEquals("210 Main St, Fredericton", ((TextView) row.findViewById(R.id.search_result_secondary)).getText().toString());
        assertEquals(View.INVISIBLE, run.view(R.id.search_progress).getVisibility());
    }

    @Test
    public void searchWithTheServerDownSaysSoAndHidesTheProgress() {
        run.start();
        run.server.stop();
        AutoCompleteTextView box = (AutoCompleteTextView) run.view(R.id.search_box);
        // With the server down, pressing Go toasts the error prefix with nothing after it and
        // hides the progress view.
        box.setText("Garrison");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRun.waitFor(() -> "Error contacting API: ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, run.view(R.id.search_progress).getVisibility());
    }

    /** The platform geocoder's part: answers a bounded name query with this address. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Answers at once with one address at the centre of the bounds: south 45.0 and north 46.0
         * give latitude 45.5, and the same for longitude.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double south, double west,
                                           double north, double east, Geocoder.GeocodeListener listener) {
            Address a = new Address(Locale.CANADA);
            a.setAddressLine(0, "100 " + name);
            a.setAddressLine(1, "Fredericton NB");
            a.setLatitude((south + north) / 2);
            a.setLongitude((west + east) / 2);
            listener.onGeocode(Collections.singletonList(a));
        }
    }

    /**
     * The geocoder shadow applies to this test only.
     */
    @Test
    @Config(shadows = HostGeocoder.class)
    public void searchWithNoPlacesMatchFallsBackToTheGeocoder() {
        run.start();
        AutoCompleteTextView box = (AutoCompleteTextView) run.view(R.id.search_box);
        ListView results = (ListView) run.view(R.id.search_results);
        // The server's Places search finds nothing for this name, so the result comes from the
        // geocoder with the prefix it adds.
        box.setText("Nowhere Rd");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRun.waitFor(() -> results.getAdapter() != null);
        assertEquals("100 Nowhere Rd",
                ((SearchResultAdapter.LocationDetail) results.getAdapter().getItem(0)).primaryName);
        assertEquals(View.INVISIBLE, run.view(R.id.search_progress).getVisibility());
    }
}
