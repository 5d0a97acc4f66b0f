/*
 * Holds one trip's departure time, service weekdays, owning route, and its origin and destination
 * stops.
 */
package ca.synoza.clientapp_bh.gtfs;

import ca.synoza.utils.AppConstants;

import java.util.Date;
import java.util.List;

public class GtfsTrip {
    Date departTime;
    List<AppConstants.DAY_OF_WEEK> daysAvailable;
    GtfsRoute tripRoute;
    GtfsStop fromStop;
    GtfsStop toStop;
}
