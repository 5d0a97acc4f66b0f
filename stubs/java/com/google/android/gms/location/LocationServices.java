// Stand-in for Google Play services' LocationServices (not served on any registry here): the
// fused provider hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static class FusedLocationProviderApi {
        /** The newest last known fix of the platform's providers, or null when there is none. */
        public Location getLastLocation(GoogleApiClient client) {
            // The client's connection is not checked here, unlike Play services, which requires a
            // connected client.
            LocationManager lm = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            }
            return best;
        }
    }
}
