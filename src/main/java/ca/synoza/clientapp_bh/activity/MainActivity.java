/*
 * Hosts one content frame that switches between the map, status and feedback fragments from the
 * options menu, with a place search box above it. onCreate builds the route data and connects a
 * Places client that supplies the box's suggestions. It also starts a search task when the
 * keyboard's Go action fires. The map fragment is held in one field, so the menu and the
 * permission callback both reach the same instance. A granted location permission is passed to
 * that fragment so it can retry location services.
 */
package ca.synoza.clientapp_bh.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import ca.synoza.clientapp_bh.PlacesSearchTask;
import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.adapter.PlacesAutocompleteAdapter;
import ca.synoza.clientapp_bh.fragment.FeedbackFragment;
import ca.synoza.clientapp_bh.fragment.StatusFragment;
import ca.synoza.clientapp_bh.fragment.TrackBusFragment;
import ca.synoza.clientapp_bh.route.RouteManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Launcher: hosts the map, status and feedback screens below the place search
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Southwest and northeast corners of the box given to the autocomplete adapter to bound its
     * place suggestions.
     */
    private static final LatLngBounds SEARCH_BOUNDS = new LatLngBounds(
            new LatLng(45.934363, -66.691583), new LatLng(45.991311, -66.572986));

    private RouteManager routeData;
    /**
     * Built with the activity and reused for every map menu pick, so retryLocationServices reaches
     * the same instance the menu shows; a recreated activity gets a new one.
     */
    private final TrackBusFragment trackBusFragment = new TrackBusFragment();
    private GoogleApiClient placesClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        routeData = new RouteManager(this);

        // Only the Places geo data API is added; connect() returns at once and finishes in the
        // background, so the adapter can be handed a client that is not yet connected.
        placesClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        placesClient.connect();

        final AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(R.id.search_box);
        final ListView results = (ListView) findViewById(R.id.search_results);
        searchBox.setAdapter(new PlacesAutocompleteAdapter(placesClient, SEARCH_BOUNDS, searchBox));
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false so the view's default handling still runs; Go is
            // consumed by returning true below.
            if (actionId != EditorInfo.IME_ACTION_GO) {
                return false;
            }
            // A new task for each search, given the results list and the progress view to update,
            // with the box's current text as the query.
            new PlacesSearchTask(this, results, findViewById(R.id.search_progress))
                    .execute(v.getText().toString());
            return true;
        });

        // Runs on every create, rotation included, so the map fragment replaces any fragment
        // restored from saved state.
        show(trackBusFragment);
    }

    public RouteManager getRouteData() {
        return routeData;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled item reaches the return true below; unknown ids go to the superclass.
        if (id == R.id.action_map) {
            show(trackBusFragment);
        } else if (id == R.id.action_status) {
            StatusFragment status = new StatusFragment();
            Bundle args = new Bundle();
            // The status screen reads its message from its arguments, so a new fragment is built
            // for each visit.
            args.putString(StatusFragment.ARG_STATUS_MESSAGE, getString(R.string.info_status));
            status.setArguments(args);
            show(status);
        } else if (id == R.id.action_feedback) {
            show(new FeedbackFragment());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the code the map screen requests location with, as MapScreenTest checks. An
        // empty result array, which the platform gives when a request is interrupted, is ignored.
        if (requestCode == 2 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            trackBusFragment.retryLocationServices();
        }
    }

    /**
     * replace removes whatever fragment sits in content_frame, and commit is scheduled rather than
     * run at once, which is why the tests wait for the new fragment to appear.
     */
    private void show(Fragment f) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, f)
                .commit();
    }
}
