/*
 * Starts the app through the AppRun rule and prints what the first screen holds to standard
 * output. That covers the title, every visible text, the map's polylines, markers and camera, and
 * any activity launched next. It asserts nothing, so its output is meant to be read by hand.
 */
package ca.synoza.clientapp_bh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): creates the launcher activity through the manifest as the host does,
 * with the stand-in server up, and prints what the first screen shows. Run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void start() {
        run.start();
        System.out.println("== " + run.app.getClass().getSimpleName() + " / "
                + run.controller.get().getClass().getSimpleName() + " ==");
        System.out.println("Title: " + run.controller.get().getTitle());
        printTexts(run.controller.get().getWindow().getDecorView());
        GoogleMap map = run.map();
        for (Polyline p : map.getPolylines()) {
            // %08x prints the ARGB colour as eight hex digits, so an opaque green path shows as
            // ff00ff00.
            System.out.printf("Route path: %d points, colour %08x%n", p.getPoints().size(), p.getColor());
        }
        for (Marker m : map.getMarkers()) {
            System.out.println("Marker: " + m.getTitle() + " at " + m.getPosition());
        }
        System.out.printf("Camera: %s zoom %.1f%n", map.getCameraPosition().target, map.getCameraPosition().zoom);
        // Robolectric's shadow records startActivity calls. getNextStartedActivity gives null when
        // none was made, which is checked before the component is read.
        Intent next = shadowOf(run.controller.get()).getNextStartedActivity();
        System.out.println("Opened next: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
    }

    /**
     * Depth first. A view that is not VISIBLE or has no on-screen rectangle returns before the
     * recursion, so its whole subtree is skipped.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty TextView falls back to its hint in brackets. With no hint, concatenating
            // null gives "(null)", which the next line drops; newlines become spaces so each text
            // stays on one line.
            String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            if (!text.equals("(null)")) System.out.println("Text: " + text.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
