/*
 * Runs a place-name search off the UI thread and shows the hits in a ListView. onPreExecute clears
 * the list and shows the progress view. doInBackground sends a Places nearby-search request
 * centred on a fixed bounding box, and onPostExecute fills the list through a SearchResultAdapter.
 * When Places answers ZERO_RESULTS, the inner GeocodeTask retries the same text with the platform
 * Geocoder inside the same box. Throughout, lastSearchQuery gathers a JSON record of the query,
 * search type, results and any error; it is rebuilt on each execution and shared with the inner
 * task.
 */
package ca.synoza.clientapp_bh;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import ca.synoza.clientapp_bh.adapter.SearchResultAdapter;
import ca.synoza.utils.HttpHelper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesSearchTask extends AsyncTask<String, Void, JSONObject> {
    private final static String key = "&key=YOUR_PLACES_API_KEY";
    /**
     * Both searches are limited by this box: the Places request uses its centre together with
     * radius, and the geocoder uses its south-west and north-east corners.
     */
    private static final LatLngBounds bounds = new LatLngBounds(new LatLng(45.934363, -66.691583), new LatLng(45.991311, -66.572986));
    /**
     * Radius in metres around the centre of bounds, sent as the Places radius parameter.
     */
    private final static int radius = 4000;
    Geocoder gc;
    Context c;
    ListView list;
    View progressIndicator;
    String qstr;
    JSONObject lastSearchQuery;

    public PlacesSearchTask(Context c, ListView target, View progressView){
        super();
        this.c = c;
        this.list = target;
        this.progressIndicator = progressView;
        gc = new Geocoder(c);
    }

    @Override
    protected void onPreExecute(){
        list.setAdapter(null);
        lastSearchQuery = new JSONObject();
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            // Only the first parameter is used. It is kept in qstr because onPostExecute and
            // GeocodeTask read it later, after this method returns.
            qstr = params[0];
            lastSearchQuery.put("query", qstr);
            // The name is URL-encoded as UTF-8 so spaces and symbols survive in the query string.
            // key is appended last and carries its own leading separator.
            URL query = new URL("https://maps.googleapis.com/maps/api/place/nearbysearch/json?name=" + URLEncoder.encode(qstr, "UTF-8") + "&radius=" + radius + "&location=" + bounds.getCenter().latitude + "," + bounds.getCenter().longitude + key);
            String response = HttpHelper.sendRequest(query);
            // A response of the literal "ERR" is treated as a failure and falls through to the
            // null return below.
            if(!"ERR".equals(response)){
                return new JSONObject(response);
            }
        } catch (MalformedURLException | JSONException e) {
            try {
                lastSearchQuery.put("error", e.getMessage());
            } catch (JSONException e1) {
            }
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // does not happen
        } catch(SocketException e){
            try {
                lastSearchQuery.put("error", e.getMessage());
            } catch (JSONException e1) {
            }
            System.err.println("Socket timeout on login");
        }
        // Every failure path ends here, so onPostExecute receives null, shows the error toast and
        // records the error.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject predictions) {
        if(predictions == null){
            progressIndicator.setVisibility(View.INVISIBLE);
            Toast.makeText(c, "Error contacting API: ", Toast.LENGTH_SHORT).show();
            Log.e("SEARCH", "Error getting autocomplete prediction API call: ");
            try {
                lastSearchQuery.put("error", "Could not contact Places API");
            } catch (JSONException e1) {
            }
        } else {
            try {
                // If status is absent, getString throws a JSONException; it is caught at the end
                // of this method, so nothing is shown.
                if(predictions.getString("status").equals("ZERO_RESULTS")){
                    try {
                        lastSearchQuery.put("error", "No places results");
                    } catch (JSONException e) {
                    }
                    // The progress view stays visible until the geocoder task finishes.
                    new GeocodeTask().execute(qstr);
                } else {
                    try {
                        lastSearchQuery.put("searchType", "places");
                    } catch (JSONException e) {
                    }
                    JSONArray results = predictions.getJSONArray("results");
                    // The log keeps only name, place_id and the query for each result, while the
                    // adapter below gets the full results array.
                    JSONArray rs = new JSONArray();
                    for(int i = 0; i < results.length(); i++){
                        JSONObject r = results.getJSONObject(i);
                        JSONObject rLog = new JSONObject();
                        rLog.put("name", r.getString("name"));
                        rLog.put("id", r.getString("place_id"));
                        rLog.put("query", qstr);
                        rs.put(rLog);
                    }
                    try {
                        lastSearchQuery.put("placesResults", rs);
                    } catch (JSONException e) {
                    }
                    // A JSONException in the loop above skips this line, so a single result
                    // lacking name or place_id leaves the whole list empty.
                    list.setAdapter(new SearchResultAdapter(c, results, qstr));
                    progressIndicator.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Declared as an inner class so it can write to the outer lastSearchQuery and fill the same
     * list and progress view; it is started with the outer qstr.
     */
    class GeocodeTask extends AsyncTask<String,Void,List<Address>>{

        @Override
        protected List<Address> doInBackground(String... params) {
            List<Address> result;
            // When Geocoder.isPresent() is false, no lookup is attempted; the task returns null
            // and afterwards only hides the progress view.
            if(!Geocoder.isPresent()){
                Log.e("GC", "NO GEOCODER");
                try {
                    lastSearchQuery.put("error", "No geocoder");
                } catch (JSONException e1) {
                }
                result =  null;
            } else {
                try {
                    lastSearchQuery.put("searchType", "geocoder");
                    // Asks for at most 5 addresses, limited to the lower-left and upper-right
                    // corners of bounds.
                    result = gc.getFromLocationName(params[0], 5, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
                    JSONArray rs = new JSONArray();
                    for(Address a : result){
                        JSONObject aLog = new JSONObject();
                        aLog.put("lat", a.getLatitude());
                        aLog.put("long", a.getLongitude());
                        aLog.put("name", a.getAddressLine(0) + " ~ " + a.getAddressLine(1));
                        rs.put(aLog);
                        Log.i("GC",a.getLatitude() + "," + a.getLongitude());
                    }
                    lastSearchQuery.put("geocodeResults", rs);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            // null means there is no geocoder or the lookup failed, so the list stays empty from
            // onPreExecute. An empty result still gets an adapter.
            if(result != null){
                list.setAdapter(new SearchResultAdapter(c, result, qstr));
            }
            // Hidden in every case, which ends the progress display started by the outer
            // onPreExecute.
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

}
