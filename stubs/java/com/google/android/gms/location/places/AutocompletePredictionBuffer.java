// Stand-in for Google Play services' AutocompletePredictionBuffer (not served on any registry here).
package com.google.android.gms.location.places;

import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {
    private final List<AutocompletePrediction> predictions;

    public AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public int getCount() {
        return predictions.size();
    }

    /** Lets the predictions go; the buffer is empty afterwards. */
    public void release() {
        predictions.clear();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }
}
