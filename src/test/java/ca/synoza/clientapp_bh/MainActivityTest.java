/*
 * Robolectric tests of the launcher activity through the AppRun rule, which starts the local
 * server and grants location before each test. They check that the first start draws route 10 with
 * its stops and opens the tutorial once. They also check that the options menu swaps screens and
 * that the map screen survives a return and a recreation with its drawer working.
 */
package ca.synoza.clientapp_bh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import ca.synoza.clientapp_bh.activity.MainActivity;
import ca.synoza.clientapp_bh.activity.TutorActivity;
import ca.synoza.clientapp_bh.fragment.FeedbackFragment;
import ca.synoza.clientapp_bh.fragment.StatusFragment;
import ca.synoza.clientapp_bh.fragment.TrackBusFragment;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit runs AppRun's before() ahead of each test and after() once it ends, so server,
     * property and auth headers are fresh every time.
     */
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void startShowsRoute10AndTheTutorialOnce() {
        MainActivity main = run.start();
        assertTrue(current(main) instanceof TrackBusFragment);
        assertEquals(1, run.map().getPolylines().size());
        // The single line drawn on a first start must carry this colour; MapScreenTest expects the
        // same value once the permission is granted later.
        assertEquals(0xff1565c0, run.map().getPolylines().get(0).getColor());
        List<String> titles = new ArrayList<>();
        for (Marker m : run.map().getMarkers()) titles.add(m.getTitle());
        // Checks the exact titles and their order as the map returns its markers.
        assertEquals("[Riverside Taproom, Old Mill Brewing, Garrison Cask House, Barracks Square]",
                titles.toString());

        // The first start records an intent for TutorActivity, which is then built from that same
        // intent and dismissed.
        Intent tutor = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorActivity.class.getName(), tutor.getComponent().getClassName());
        ActivityController<TutorActivity> t = Robolectric.buildActivity(TutorActivity.class, tutor).setup();
        t.get().findViewById(R.id.tutor_dismiss).performClick();
        assertTrue(t.get().isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(run.app).getBoolean("show_tutorial", true));

        // The first activity is torn down before a second start, which replaces run.controller;
        // the stored flag must stop the tutorial from opening again.
        run.controller.pause().stop().destroy();
        MainActivity again = run.start();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void optionsMenuSwitchesScreensAndBack() {
        MainActivity main = run.start();
        // Drains the tutorial intent so it does not linger among the started activities.
        shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        // Fragment commits are scheduled, so each switch is awaited rather than checked at once.
        AppRun.waitFor(() -> current(main) instanceof StatusFragment);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
        AppRun.waitFor(() -> current(main) instanceof FeedbackFragment);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        AppRun.waitFor(() -> current(main) instanceof TrackBusFragment);
        // the map screen comes back whole: its route drawer still opens
        run.view(R.id.secondary_action).performClick();
        AppRun.waitFor(run::drawerOpen);
        assertEquals(1, run.map().getPolylines().size());
    }

    @Test
    public void theMapScreenComesBackWholeAfterARotation() {
        run.start();
        // recreate() rebuilds the activity as a rotation would, and the route has to be drawn
        // again before the drawer is opened.
        run.controller.recreate();
        AppRun.waitFor(() -> !run.map().getPolylines().isEmpty());
        run.view(R.id.secondary_action).performClick();
        AppRun.waitFor(run::drawerOpen);
        // Exactly one header is expected, so recreation must not add the list's header a second
        // time.
        assertEquals(1, ((ListView) run.view(R.id.map_route_list)).getHeaderViewsCount());
    }

    private static Fragment current(MainActivity main) {
        // Whichever fragment currently sits in the activity's content frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
