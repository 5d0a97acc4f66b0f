package ca.synoza.clientapp_bh.gtfs;

import java.util.List;

/**
 * Holds the trips of one GTFS route, and each trip points back to its route through its tripRoute
 * field.
 */
public class GtfsRoute {
    List<GtfsTrip> trips;

    /**
     * This class represents a GtfsRoute.
     *          A Route consists of trips
     *          This is distinct from our Route class
     */
    GtfsRoute(){

    }

}
