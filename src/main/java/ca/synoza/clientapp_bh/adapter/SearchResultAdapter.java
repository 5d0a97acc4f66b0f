/*
 * Shows search results as two-line rows, a primary name over extra text. The results come either
 * from geocoder Address objects or from a JSON array of place results. Both are turned into
 * LocationDetail objects up front, so getView only reads plain fields. The query that produced the
 * results is kept for getQuery. LocationDetail implements Serializable and gives its coordinates
 * as a LatLng.
 */
package ca.synoza.clientapp_bh.adapter;

import android.content.Context;
import android.location.Address;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.synoza.clientapp_bh.R;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter {
    Context ctx;
    List<LocationDetail> locations;
    String query;

    /**
     * Converts each Address to one LocationDetail, keeping the input order.
     */
    public SearchResultAdapter(Context c, List<Address> data, String query) {
        this.ctx = c;
        this.query = query;
        this.locations = new ArrayList<>(data.size());
        for(Address address : data ){
            this.locations.add(new LocationDetail(address));
            Log.d("SRA", "Location added");
        }
    }
    public SearchResultAdapter(Context c, JSONArray data, String query) {
        this.ctx = c;
        this.query = query;
        this.locations = new ArrayList<>(data.length());
        // An element that fails to parse is printed and skipped, so the list can be shorter than
        // the array. With five elements where one lacks "vicinity", four rows are built.
        for(int i = 0; i < data.length(); i++ ){
            try {
                locations.add(new LocationDetail(data.getJSONObject(i)));
                Log.d("SRA", "Location added");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id.
        return  position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationDetail loc = locations.get(position);
        View rowView = convertView;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates only when no recycled row is passed in.
        if (rowView == null)
            rowView = inflater.inflate(R.layout.search_result_layout, parent, false);

        TextView primary = rowView.findViewById(R.id.search_result_primary);
        primary.setText(loc.primaryName);
        TextView secondary = rowView.findViewById(R.id.search_result_secondary);
        secondary.setText(loc.additionalText);
        Log.d("SRA", "View returned");
        return rowView;
    }

    public String getQuery() {
        return this.query;
    }

    public static class LocationDetail implements Serializable {
        public String primaryName;
        public String additionalText;
        public double latitude,longitude;
        public String id;

        /**
         * Needs "name", "vicinity" and geometry.location.lat/lng; a missing one throws
         * JSONException, which the adapter's constructor catches. "id" is optional.
         */
        public LocationDetail(JSONObject jsonObject) throws JSONException {
            primaryName = jsonObject.getString("name");
            additionalText = jsonObject.getString("vicinity");
            JSONObject geom = jsonObject.getJSONObject("geometry").getJSONObject("location");
            latitude = geom.getDouble("lat");
            longitude = geom.getDouble("lng");
            id = jsonObject.optString("id");
        }

        /**
         * Uses the first two address lines as primary and extra text; id stays null for geocoder
         * results.
         */
        public LocationDetail(Address address){
            latitude = address.getLatitude();
            longitude = address.getLongitude();
            primaryName = address.getAddressLine(0);
            additionalText = address.getAddressLine(1);
        }

        /**
         * Builds a new LatLng from the stored coordinates on each call.
         */
        public LatLng getLocation(){
            return new LatLng(latitude, longitude);
        }
    }
}
