// Stand-in for Google Play services' maps CameraUpdateFactory (not served on any registry here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return (from, w, h) -> new CameraPosition(target, from.zoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return (from, w, h) -> new CameraPosition(target, zoom);
    }

    /**
     * Centres on the bounds at the largest zoom at which they fit the view less the padding:
     * at zoom z the world is 256 * 2^z pixels wide (a plain equirectangular fit).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return (from, w, h) -> {
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            double fit = Math.min((w - 2 * padding) / lngSpan, (h - 2 * padding) / latSpan);
            // Zoom is unclamped, so zero-span bounds give infinite zoom; Google Maps keeps zoom
            // within its range.
            float zoom = (float) (Math.log(fit * 360 / 256) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), zoom);
        };
    }
}
