/*
 * Holds a list of map points with a width, colour and style, and turns them into PolylineOptions
 * for drawing on a Google Map. getPolyLine applies only the points, colour and width.
 */
package ca.synoza.clientapp_bh;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class StyledPath {
    public static final float DEFAULT_WIDTH = 8f;
    /**
     * The colours are in #AARRGGBB form; an alpha of 00 makes both fully transparent.
     */
    private static final int CLEAR_COLOR = Color.parseColor("#00000000");
    private static final int DEFAULT_COLOR = Color.parseColor("#00333333");
    PATH_STYLES style;
    float width;
    List<LatLng> path;
    int color;

    public List<LatLng> getPath() {
        return path;
    }

    public StyledPath(List<LatLng> path, float w, int col, PATH_STYLES style){
        this.width = w;
        this.path = path;
        this.color = col;
        this.style = style;
        if(style == PATH_STYLES.DASHED){
        }
    }
    public PolylineOptions getPolyLine(){
        return new PolylineOptions().addAll(path).color(color).width(width);
    }

    public enum PATH_STYLES {
        SOLID,
        DASHED
    }
}
