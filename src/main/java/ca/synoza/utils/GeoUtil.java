package ca.synoza.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances and times on the ground
 */
public class GeoUtil {
    /**
     * Walking speed in metres per second
     */
    private static final double WALK_SPEED = 1.4;

    /**
     * @return the distance in metres between a and b; infinite when either is missing
     */
    public static float DistBetween(LatLng a, LatLng b) {
        if (a == null || b == null) {
            return Float.POSITIVE_INFINITY;
        }
        // A one-element array receives only the distance; longer arrays also get bearings.
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    /**
     * @return the time in milliseconds to walk straight from a to b
     */
    public static long walkTime(LatLng a, LatLng b) {
        // 140 m / 1.4 m/s = 100 s = 100000 ms; a missing point gives infinity, which Math.round
        // turns into Long.MAX_VALUE.
        return Math.round(DistBetween(a, b) / WALK_SPEED * 1000);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider on is enough to count as enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
