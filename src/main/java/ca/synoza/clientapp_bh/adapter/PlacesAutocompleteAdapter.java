/*
 * Offers place-name suggestions to an AutoCompleteTextView. When the view filters, ResultFilter
 * asks the Places Geo Data API for predictions inside a fixed box, waits for them on the filter's
 * worker thread, and then on the UI thread copies each prediction's primary text into foundResults
 * and notifies every registered observer. Each row is a flat Button. Tapping a row writes its text
 * into the field, closes the dropdown and fires a Go editor action. pendingResults is shared
 * between the two filter phases: a new query cancels any request still held there, and onResult
 * clears it once the buffer is released.
 */
package ca.synoza.clientapp_bh.adapter;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PlacesAutocompleteAdapter implements ListAdapter, Filterable {
    /**
     * Fixed southwest and northeast corners that performFiltering sends with every prediction
     * request.
     */
    private static final LatLngBounds bounds = new LatLngBounds(new LatLng(45.934363, -66.691583), new LatLng(45.991311, -66.572986));
    GoogleApiClient api;
    AutoCompleteTextView source;
    /**
     * Row texts read by getCount, getItem and getView; onResult replaces the whole contents on
     * each publish.
     */
    ArrayList<String> foundResults;
    /**
     * Request in flight, or null once its buffer has been read and released.
     */
    PendingResult<AutocompletePredictionBuffer> pendingResults;
    String query;

    public PlacesAutocompleteAdapter(GoogleApiClient client, LatLngBounds bounds, AutoCompleteTextView tv) {
        api = client;
        source = tv;
        foundResults = new ArrayList<>();
    }

    Filter filter = new ResultFilter();
    /**
     * Observers attached by the dropdown list; publishResults notifies each one after the rows
     * change.
     */
    List<DataSetObserver> observers = new LinkedList<>();

    @Override
    public void registerDataSetObserver(DataSetObserver observer){
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer){
        observers.remove(observer);
    }

    @Override
    public int getCount(){ return foundResults.size(); }

    @Override
    public Object getItem(int position){
        return foundResults.get(position);
    }

    @Override
    public long getItemId(int position){ return position; }

    @Override
    public boolean hasStableIds(){ return false; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        final Button txt;
        // A recycled row only gets its text changed. Its click listener, made when it was created,
        // reads the button's text at click time, so it still sends the row's current text.
        if(convertView != null) {
            txt = (Button) convertView;
            txt.setText(foundResults.get(position));
            rowView = convertView;
        } else{
            txt = new Button(parent.getContext());
            // Colour 0 is fully transparent, so only the text shows.
            txt.setBackgroundColor(0);
            txt.setGravity(Gravity.LEFT | Gravity.START);
            txt.setText(foundResults.get(position));
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    source.setText(txt.getText());
                    source.dismissDropDown();
                    // Lets the field's own editor-action handling treat the pick as if Go had been
                    // pressed on the keyboard.
                    source.onEditorAction(EditorInfo.IME_ACTION_GO);
                }
            });
            rowView = txt;
        }
        return rowView;
    }

    @Override
    public int getItemViewType(int position){ return 0; }

    @Override
    public int getViewTypeCount(){ return 1; }

    @Override
    public boolean isEmpty(){ return foundResults.isEmpty(); }

    @Override
    public boolean areAllItemsEnabled(){ return true; }

    @Override
    public boolean isEnabled(int position){ return false; }

    @Override
    public Filter getFilter(){ return filter; }

    private class ResultFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence s) {
            FilterResults fr = new FilterResults();
            // Queries of at most two characters send no request: "ab" returns empty results (count
            // 0, no values), while "abc" queries the API.
            if(s.length() > 2){
                if(pendingResults != null)
                    pendingResults.cancel();
                pendingResults = Places.GeoDataApi.getAutocompletePredictions(api, s.toString(), bounds,  null);
                // Blocks until the API answers; this is acceptable only because performFiltering
                // runs off the UI thread.
                AutocompletePredictionBuffer predictions = pendingResults.await();
                fr.values = predictions;
                fr.count = predictions.getCount();
            }
            return fr;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // For a short query the values are null, so onResult still empties foundResults before
            // the observers are told.
            onResult((AutocompletePredictionBuffer) results.values);
            for(DataSetObserver o : observers){
                // No rows invalidates the list, which lets the dropdown close; otherwise observers
                // redraw with the new texts.
                if(results.count == 0)
                    o.onInvalidated();
                else
                    o.onChanged();
            }
        }

        /**
         * Synchronised on this filter, so two result sets are never merged into foundResults at
         * once.
         */
        public synchronized void onResult(@NonNull AutocompletePredictionBuffer predictions) {
            foundResults.clear();
            if(predictions != null) {
                Iterator<AutocompletePrediction> it = predictions.iterator();
                while (it.hasNext()) {
                    CharSequence result = it.next().getPrimaryText(null);
                    System.out.println(result.toString());
                    foundResults.add(result.toString());
                }
                // The rows keep copies of the texts, so the buffer is given back at once.
                predictions.release();
                pendingResults = null;
            }
        }
    }

}
