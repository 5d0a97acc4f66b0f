/*
 * Tests the route model under Robolectric: routes parsed from JSON and parcelled, trip timing and
 * transfers, directions legs, nearest stops, timetable lookups, zoom bands and opening hours. The
 * shared route() fixture builds a four-stop route whose timetable is tied to whatever weekday the
 * test runs on. today() and minute() turn clock times into Dates and whole minutes, so asserts
 * compare at minute precision. Expected trip times are rebuilt from the same calls the model uses,
 * GeoUtil.walkTime and getNextStopTimestamp, instead of fixed numbers.
 */
package ca.synoza.clientapp_bh.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.ZOOM_LEVEL;
import ca.synoza.utils.AppConstants;
import ca.synoza.utils.GeoUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.synoza.clientapp_bh.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RouteModelTest {
    /**
     * The seven low bits set; notToday below clears today's bit from it.
     */
    private static final int ALL_DAYS = 127;

    /** First stop at 08:00, 12:00 and a 16:00 run that skips today; then unnamed, geometry, Last. */
    private static SynozaRoute route(String id, double lat) throws Exception {
        // Clearing today's bit makes the 16:00 run inactive on any weekday the test runs. That
        // leaves 12:00 as today's last run from First.
        int notToday = ALL_DAYS & ~AppConstants.DAY_OF_WEEK.today().val;
        // Unquoted keys and single quotes are accepted by org.json's lenient parser. Stop two has
        // neither a name nor arrivals, and stop three is a geometry point. Each stop sits 0.001
        // degree north of the previous one.
        return new SynozaRoute(new JSONObject("{routeID:'" + id + "',longName:'Route " + id + "',"
                + "routeColor:'00ff00',stops:["
                + "{stopName:'First',stopLat:" + lat + ",stopLong:-66.64,arrivals:["
                + "{arrival:800,daysActive:" + ALL_DAYS + "},{arrival:1200,daysActive:" + ALL_DAYS + "},"
                + "{arrival:1600,daysActive:" + notToday + "}]},"
                + "{stopLat:" + (lat + 0.001) + ",stopLong:-66.64},"
                + "{stopLat:" + (lat + 0.002) + ",stopLong:-66.64,isGeometry:true},"
                + "{stopName:'Last',stopLat:" + (lat + 0.003) + ",stopLong:-66.64,arrivals:["
                + "{arrival:830,daysActive:" + ALL_DAYS + "},{arrival:1230,daysActive:" + ALL_DAYS + "}]}]}"));
    }

    /**
     * Only hour and minute are set, so seconds and milliseconds keep the current instant's values;
     * callers therefore compare whole minutes.
     */
    private static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    /**
     * Minutes since the epoch; for example minute(8, 30) is today's 08:30 in milliseconds divided
     * by 60000, the same truncation the asserts apply to timestamps.
     */
    private static long minute(int hour, int minute) {
        return today(hour, minute).getTime() / 60000;
    }

    private static List<String> titles(List<RouteMarker> markers) {
        List<String> rv = new ArrayList<>();
        for (RouteMarker m : markers) rv.add(m.getTitle());
        return rv;
    }

    @Test
    public void synozaRouteFromJsonAndBackThroughAParcel() throws Exception {
        SynozaRoute r = route("7", 45.96);
        // The colour 00ff00 comes back with full alpha added.
        assertEquals(0xff00ff00, r.getColour());
        // The unnamed stop is titled Bus Stop and the geometry point gets no marker, so four stops
        // give three markers.
        assertEquals("[First, Bus Stop, Last]", titles(r.getMarkers()).toString());
        // get(1) is the unnamed stop's marker, shown only at the closest zoom band.
        assertEquals(ZOOM_LEVEL.CLOSEST, r.getMarkers().get(1).getZoomLevel());
        // All four stops, geometry point included, become points of the one path.
        assertEquals(4, r.getPaths().get(0).getPath().size());
        // stops without arrivals take the last earlier stop's
        assertSame(r.getStops().get(0).getArrivals(), r.getStops().get(1).getArrivals());
        assertSame(r.getStops().get(0).getArrivals(), r.getStops().get(2).getArrivals());
        // Last keeps its own two arrivals, 08:30 and 12:30.
        assertEquals(2, r.getStops().get(3).getArrivals().size());

        Parcel p = Parcel.obtain();
        r.writeToParcel(p, 0);
        // Rewinds the parcel so CREATOR reads from the start of what writeToParcel wrote.
        p.setDataPosition(0);
        SynozaRoute back = SynozaRoute.CREATOR.createFromParcel(p);
        assertEquals("7", back.getShortName());
        assertEquals("Route 7", back.getName());
        assertEquals(titles(r.getMarkers()), titles(back.getMarkers()));
        assertEquals(r.getStops().size(), back.getStops().size());
        // the platform refuses extras that say they carry file descriptors
        assertFalse(new Intent().putExtra("route", r).hasFileDescriptors());
    }

    @Test
    public void plannedRouteAssemblesATripAndAppendsATransfer() throws Exception {
        SynozaRoute a = route("7", 45.96);
        LatLng home = new LatLng(45.959, -66.64);
        LatLng dest = new LatLng(45.964, -66.64);
        Date start = today(7, 0);
        // Home lies just south of First and dest just north of Last, and the trip leaves at 07:00.
        PlannedRoute trip = new PlannedRoute(a.getStops(), start, home, dest, "7");

        Stop first = a.getStops().get(0), last = a.getStops().get(3);
        long walk1 = GeoUtil.walkTime(home, first.getPosition());
        long walk2 = GeoUtil.walkTime(last.getPosition(), dest);
        assertEquals(walk1 + walk2, trip.walkTime);
        assertTrue(walk1 > 0 && walk2 > 0);
        // The search for boarding starts 3 × walk1 after leaving, the factor the arrivalTime
        // assert applies to walk2. From 07:00 that finds the 08:00 run, so getting off at Last is
        // 08:30.
        Date boardAt = first.getNextStopTimestamp(new Date(start.getTime() + 3 * walk1));
        Date getOffAt = last.getNextStopTimestamp(boardAt);
        assertEquals(minute(8, 30), getOffAt.getTime() / 60000);
        // Arrival is the alighting time plus 3 × walk2.
        assertEquals(getOffAt.getTime() + 3 * walk2, trip.arrivalTime.getTime());
        // The boarding marker carries the route's short name after an asterisk.
        assertEquals("[GET ON *7, GET OFF]", titles(trip.getMarkers()).toString());
        assertEquals(getOffAt, ((ArrivalMarker) trip.getMarkers().get(1)).time);
        // GET ON shows when the rider boards: 08:00 when starting at 7, 12:00 when starting at 9
        assertEquals(boardAt, ((ArrivalMarker) trip.getMarkers().get(0)).time);
        // From 09:00 the 08:00 run has gone, so boarding moves to 12:00.
        PlannedRoute later = new PlannedRoute(a.getStops(), today(9, 0), home, dest, "7");
        assertEquals(minute(12, 0), ((ArrivalMarker) later.getMarkers().get(0)).time.getTime() / 60000);

        SynozaRoute b = route("8", 45.97);
        // Route 8 lies 0.01 degree north of route 7; the second leg leaves when the first arrives
        // and walks from dest back to home.
        PlannedRoute second = new PlannedRoute(b.getStops(), trip.arrivalTime, dest, home, "8");
        long walks = trip.walkTime + second.walkTime;
        // append folds the second trip in, which replaces the middle marker and final arrival and
        // adds up walks, stops and paths.
        trip.append(second);
        assertEquals("[GET ON *7, TRANSFER TO *8, GET OFF]", titles(trip.getMarkers()).toString());
        assertEquals(walks, trip.walkTime);
        // Four stops from each route.
        assertEquals(8, trip.getStops().size());
        // One path per route.
        assertEquals(2, trip.getPaths().size());
        assertEquals(second.arrivalTime, trip.arrivalTime);
        // the transfer shows the 12:00 boarding after the 08:3x arrival, GET OFF the 12:30 alighting
        assertEquals(minute(12, 0), ((ArrivalMarker) trip.getMarkers().get(1)).time.getTime() / 60000);
        assertEquals(minute(12, 30), ((ArrivalMarker) trip.getMarkers().get(2)).time.getTime() / 60000);
    }

    @Test
    public void googleRouteFromADirectionsLeg() throws Exception {
        // %d is the walk's duration in seconds, as in Directions API steps.
        String walk = "{travel_mode:'WALKING',start_location:{lat:45.96,lng:-66.64},"
                + "duration:{value:%d,text:'x'},polyline:{points:'_p~iF~ps|U_ulLnnqC'}}";
        // Steps are one walk, one bus ride, and a step nesting two more walks.
        JSONObject leg = new JSONObject("{end_location:{lat:45.97,lng:-66.63},steps:["
                + String.format(walk, 120) + ","
                + "{travel_mode:'TRANSIT',start_location:{lat:45.961,lng:-66.64},"
                + "duration:{value:720,text:'12 mins'},polyline:{points:'_p~iF~ps|U'},"
                + "transit_details:{line:{short_name:'10'},departure_time:{text:'9:00am'}}},"
                + "{steps:[" + String.format(walk, 60) + "," + String.format(walk, 240) + "]}]}");
        GoogleRoute r = new GoogleRoute(leg);
        // The first walk shows no duration, while the nested walks join into one marker: 60 + 240
        // = 300 s, shown as 5 mins.
        assertEquals("[Begin Walking, Board Bus #10 at 9:00am (12 mins), Begin Walking(5 mins), "
                + "Arrive at destination]", titles(r.getMarkers()).toString());
        // There is one path per innermost step (1 + 1 + 2), even though the nested walks share a
        // marker.
        assertEquals(4, r.getPaths().size());
        // Adding the options to a map yields Polylines whose colours can be read: grey for
        // walking, magenta for the bus.
        GoogleMap map = new MapFragment().getMap();
        assertEquals(0xff333333, map.addPolyline(r.getPaths().get(0).getPolyLine()).getColor());
        assertEquals(0xffff00ff, map.addPolyline(r.getPaths().get(1).getPolyLine()).getColor());
        assertEquals(2, r.getPaths().get(0).getPath().size());
    }

    @Test
    public void transferGivesTheOtherRoutesStop() throws Exception {
        SynozaRoute a = route("7", 45.96), b = route("8", 45.97);
        // Pairs Last of route 7 with First of route 8.
        Transfer t = new Transfer(a.getStops().get(3), b.getStops().get(0));
        // Given one route, xStop returns the paired stop on the other.
        assertSame(b.getStops().get(0), t.xStop(a));
        assertSame(a.getStops().get(3), t.xStop(b));
        try {
            // Route 9 holds neither stop, so this must throw; fail() runs only if it does not.
            t.xStop(route("9", 45.98));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void findClosestStopsGivesOneStopPerRouteNearestFirst() {
        RouteManager rm = new RouteManager(RuntimeEnvironment.getApplication());
        // The callback stores the loaded map, and waitFor polls until it has been set.
        AtomicReference<Map<String, Route>> loaded = new AtomicReference<>();
        rm.doOnLoad(rm.new OnRouteLoadedCallback() {
            @Override
            public void routeLoaded(Map<String, Route> data) {
                loaded.set(data);
            }
        });
        AppRun.waitFor(() -> loaded.get() != null);
        // A TreeSet sorts the keys for a stable string, and ALL appears alongside the route ids.
        assertEquals("[10, 11, 99, ALL]", new java.util.TreeSet<>(loaded.get().keySet()).toString());

        Stop[] close = rm.findClosestStops(new LatLng(45.9589, -66.6512));
        assertEquals(3, close.length);
        assertEquals("Old Mill Brewing", close[0].getName());
        assertEquals("Queen Square Hall", close[1].getName());
        assertEquals("Bridge Street Stop", close[2].getName());
    }

    @Test
    public void nextStopTimeForwardReverseAndWeekdayMask() throws Exception {
        // First has runs at 08:00, 12:00 and a 16:00 run inactive today.
        Stop s = route("7", 45.96).getStops().get(0);
        // Searching forward from 10:00 finds 12:00.
        assertEquals(minute(12, 0), s.getNextStopTimestamp(today(10, 0)).getTime() / 60000);
        // true searches backward, so the latest run at or before 13:00 is again 12:00.
        assertEquals(minute(12, 0), s.getNextStopTimestamp(today(13, 0), true).getTime() / 60000);
        // the 16:00 run does not run today, so nothing is left after 12:00
        assertEquals(Long.MAX_VALUE, s.getNextStopTimestamp(today(13, 0)).getTime());
        // The same empty result in text form.
        assertEquals("NO SERVICE", s.getNextStopTime(today(13, 0)));
        // Searching backward from 07:00 finds nothing and gives the epoch, the opposite bound to
        // Long.MAX_VALUE.
        assertEquals(0, s.getNextStopTimestamp(today(7, 0), true).getTime());
        // a stop without arrivals borrows the earlier stop's
        Stop unnamed = route("7", 45.96).getStops().get(1);
        assertEquals(minute(12, 0), unnamed.getNextStopTimestamp(today(10, 0)).getTime() / 60000);
        // one with none at all asks the stop before it, in the same direction
        unnamed.setArrivals(new ArrayList<>());
        assertEquals(minute(12, 0), unnamed.getNextStopTimestamp(today(13, 0), true).getTime() / 60000);

        // before the first run of the day nothing has left yet
        Marker m = new MapFragment().getMap().addMarker(new MarkerOptions().position(s.getPosition()));
        // At 07:00 the backward lookup finds no run, as shown above, and the snippet shows --:--
        // for the last departure.
        route("7", 45.96).getMarkers().get(0).onClick(m, today(7, 0));
        assertTrue(m.getSnippet(), m.getSnippet().endsWith("Previously left at: --:--"));
    }

    @Test
    public void zoomBands() {
        // Band edges: 8.9 against 9, 11.9 against 12, 14.4 against 14.5; between 12 and 13 only
        // those two values are pinned.
        assertEquals(ZOOM_LEVEL.FARTHEST, ZOOM_LEVEL.fromFloat(8.9f));
        assertEquals(ZOOM_LEVEL.FAR, ZOOM_LEVEL.fromFloat(9f));
        assertEquals(ZOOM_LEVEL.FAR, ZOOM_LEVEL.fromFloat(11.9f));
        assertEquals(ZOOM_LEVEL.DEFAULT, ZOOM_LEVEL.fromFloat(12f));
        assertEquals(ZOOM_LEVEL.CLOSE, ZOOM_LEVEL.fromFloat(13f));
        assertEquals(ZOOM_LEVEL.CLOSE, ZOOM_LEVEL.fromFloat(14.4f));
        assertEquals(ZOOM_LEVEL.CLOSEST, ZOOM_LEVEL.fromFloat(14.5f));
    }

    @Test
    public void openingHoursKeepTheirMinutesAndMissingDaysAreClosed() {
        // Day numbers in the hours string are today's DAY_OF_WEEK ordinal plus one, from 1 to 7.
        int today = AppConstants.DAY_OF_WEEK.today().ordinal() + 1;
        BrewhopperMarker m = new BrewhopperMarker("Bar", 0, new LatLng(45.96, -66.64));
        // Hours are decimal, so 11.25 is 11:15 and 23.5 is 23:30, printed in 12-hour form.
        m.setBarInfo("addr", "phone", today + " 11.25 23.5", "url", "");
        assertEquals("11:15AM - 11:30PM", m.getHours());
        m = new BrewhopperMarker("Bar", 0, new LatLng(45.96, -66.64));
        // today % 7 + 1 is the next day's number, wrapping 7 to 1, so today has no entry and reads
        // Closed.
        m.setBarInfo("addr", "phone", (today % 7 + 1) + " 11 23", "url", "");
        assertEquals("Closed", m.getHours());
    }
}
