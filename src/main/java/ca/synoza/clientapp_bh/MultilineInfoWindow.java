package ca.synoza.clientapp_bh;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window contents that show the marker's title above every line of its snippet
 */
public class MultilineInfoWindow implements GoogleMap.InfoWindowAdapter {
    /**
     * Kept to build the title and snippet views each time a window opens.
     */
    private final Context context;

    public MultilineInfoWindow(Context context) {
        this.context = context;
    }

    /**
     * Keeps the default window frame; only its contents are replaced.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null here makes the map call getInfoContents below.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        // A null typeface with BOLD gives the default font in bold.
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.getTitle());
        info.addView(title);

        // A plain TextView keeps the snippet's newlines, so each line shows on its own row.
        TextView snippet = new TextView(context);
        snippet.setText(marker.getSnippet());
        info.addView(snippet);
        return info;
    }
}
