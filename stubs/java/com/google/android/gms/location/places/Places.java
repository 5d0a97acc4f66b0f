// Stand-in for Google Play services' Places API (not served on any registry here): predictions
// come from the Places web service's autocomplete call, answered on this machine by the stand-in
// server in stubs/ (HttpHelper's setting points the request there).
package com.google.android.gms.location.places;

import ca.synoza.utils.HttpHelper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a request to the Places web-service autocomplete URL and sends it through HttpHelper
 * instead of going through Play services; the client and the filter are ignored here, whereas Play
 * services narrows predictions by the filter's place types.
 */
public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }

    public static class GeoDataApi {
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
            return new PendingResult<>(() -> {
                String box = bounds.southwest.latitude + "," + bounds.southwest.longitude + "|"
                        + bounds.northeast.latitude + "," + bounds.northeast.longitude;
                URL url = new URL("https://maps.googleapis.com/maps/api/place/autocomplete/json?input="
                        + URLEncoder.encode(query, "UTF-8") + "&bounds=" + URLEncoder.encode(box, "UTF-8"));
                List<AutocompletePrediction> found = new ArrayList<>();
                String rsp = HttpHelper.sendRequest(url);
                if (!"ERR".equals(rsp)) {
                    JSONArray predictions = new JSONObject(rsp).getJSONArray("predictions");
                    for (int i = 0; i < predictions.length(); i++) {
                        found.add(new AutocompletePrediction(predictions.getJSONObject(i)
                                .getJSONObject("structured_formatting").getString("main_text")));
                    }
                }
                return new AutocompletePredictionBuffer(found);
            });
        }
    }
}
