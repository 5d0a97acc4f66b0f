package ca.synoza.clientapp_bh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import ca.synoza.clientapp_bh.activity.MainActivity;
import ca.synoza.clientapp_bh.service.NotificationService;
import ca.synoza.utils.AppConstants;
import ca.synoza.utils.HttpHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Runs the app as its host would: the stand-in server up with HttpHelper's setting pointing at
 * it, the location permission granted, the notification service bound and started on request.
 */
public class AppRun extends ExternalResource {
    public StandInServer server;
    public Application app;
    public NotificationService service;
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Exception {
        // Started and pointed at before any activity exists, so the first request from the app
        // already reaches it.
        server = StandInServer.start(0, new File("stubs/data"));
        System.setProperty(HttpHelper.SERVER_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the map screen does not ask; tests that need a refusal deny them
        // again before launching.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(NotificationService.class).create().get();
        // The app's bindService then gets this very service's binder, so tests and app share one
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationService.class), service.onBind(null));
        // as on a device, unbinding does not call the connection's onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Creates the launcher activity and waits for the map to show route 10. */
    public MainActivity start() {
        launch();
        waitFor(() -> !map().getPolylines().isEmpty());
        return controller.get();
    }

    /** Creates the launcher activity and runs what its start posted. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 100 ms of looper time runs what the activity posted during setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // AppCompat wraps the activity's Resources with no class loader, so the platform's own
        // drawables (a progress spinner's) load through the JVM's: under Robolectric that must be
        // the sandbox's, as it is on a device.
        try {
            Resources res = controller.get().getResources();
            Field loader = Resources.class.getDeclaredField("mClassLoader");
            loader.setAccessible(true);
            loader.set(res, app.getClassLoader());
            Field inflater = Resources.class.getDeclaredField("mDrawableInflater");
            inflater.setAccessible(true);
            // Cleared so the inflater is created again with the loader just set.
            inflater.set(res, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than running with the wrong loader.
            throw new AssertionError(e);
        }
        // Robolectric records the map screen's bindService as a start; the host would not start it
        shadowOf(app).clearStartedServices();
        return controller.get();
    }

    public GoogleMap map() {
        return ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Whether the route drawer is open, once the frames that slide it in have run. */
    public boolean drawerOpen() {
        DrawerLayout drawer = (DrawerLayout) view(R.id.map_drawer);
        // computeScroll advances the drawer's slide one step; without it the drawer never settles.
        drawer.computeScroll();
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    public View view(int id) {
        return controller.get().findViewById(id);
    }

    /** Hands each intent that the app started the service with to the service. */
    public void deliverServiceIntents() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric only records started intents; this runs onStartCommand for each, in the
            // order they were started.
            service.onStartCommand(i, 0, 1);
        }
    }

    public void setLastLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
    }

    /** Idles the main looper until the condition holds, failing after 15 s. */
    public static void waitFor(BooleanSupplier cond) {
        // Wall-clock deadline, since background work runs on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round gives the main looper 20 ms, then sleeps so background threads and the
            // server can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    protected void after() {
        // AuthHeaders and the property are static and would otherwise carry into the next test.
        service.onDestroy();
        server.stop();
        System.clearProperty(HttpHelper.SERVER_PROPERTY);
        AppConstants.AuthHeaders.clear();
    }
}
