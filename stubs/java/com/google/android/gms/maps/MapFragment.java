// Stand-in for Google Play services' MapFragment (not served on any registry here): a platform
// fragment with an empty view that hands its one GoogleMap to getMapAsync callers once posted.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(getMap()));
    }

    /** The fragment's one map (the older, synchronous way to reach it). */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(getView());
        }
        return map;
    }
}
