/*
 * Holds one transit stop's identifier, name and map coordinates.
 */
package ca.synoza.clientapp_bh.gtfs;

import com.google.android.gms.maps.model.LatLng;

public class GtfsStop {
    String stopID;
    String stopName;
    LatLng stopLocation;

}
