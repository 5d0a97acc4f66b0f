/*
 * Models one stop of a Route. It is built from a JSON object holding coordinates, an optional
 * name, an optional arrivals list and a geometry flag. Each arrival is an HHMM integer turned into
 * a time on today's date, plus a bit mask of running days. getNextStopTimestamp scans these for
 * the nearest arrival at or after a given moment, or at or before it when reversed, on the current
 * weekday. A stop with no arrivals takes its answer from the stop before it on its route.
 */
package ca.synoza.clientapp_bh;

import ca.synoza.clientapp_bh.route.Route;
import ca.synoza.utils.AppConstants;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stop {
    List<StopDate> arrivals;
    LatLng myLoc;
    String name;
    boolean isGeometry;
    Route route;

    public List<StopDate> getArrivals() {
        return arrivals;
    }

    public Stop(JSONObject stop, Route rte) throws JSONException {

        myLoc = new LatLng(stop.getDouble("stopLat"), stop.getDouble("stopLong"));
        // Names of length 0 or 1 count as missing, so "A" becomes "unnamed".
        if(stop.has("stopName") && stop.getString("stopName").length() > 1){
            name = stop.getString("stopName");
        } else {
            name = "unnamed";
        }
        route = rte;

        arrivals = new LinkedList<>();
        if(stop.has("arrivals") && stop.get("arrivals") instanceof JSONArray){
            // One Calendar is reused and only its hour and minute are set, so every arrival keeps
            // today's date and the seconds and milliseconds of this getInstance call.
            Calendar cal = Calendar.getInstance();
            JSONArray arr = stop.getJSONArray("arrivals");
            for(int i = 0; i < arr.length(); i++){
                JSONObject jso = arr.getJSONObject(i);
                // arrival is HHMM: 1430 gives hour 14 and minute 30, and 905 gives 9:05.
                int time = jso.getInt("arrival");
                cal.set(Calendar.HOUR_OF_DAY, time / 100);
                cal.set(Calendar.MINUTE, time % 100);
                StopDate sd = new StopDate(cal.getTime(), jso.getInt("daysActive"));
                arrivals.add(sd);
            }
        }

        isGeometry = stop.has("isGeometry") && stop.getBoolean("isGeometry");
    }

    /**
     * Returns the plain Euclidean distance in degrees, not metres. It is fit only for comparing
     * points, and a degree of longitude counts the same as a degree of latitude.
     */
    public float distance(LatLng location){
        // longitude is x, latitude is y
        double x = myLoc.longitude - location.longitude;
        double y = myLoc.latitude - location.latitude;
        x *= x;
        y *= y;
        return (float)Math.sqrt(x + y);
    }

    public LatLng getPosition() {
        return myLoc;
    }

    public String getName() {
        return name;
    }

    public String getNextStopTime(Date since) {
        Date result = getNextStopTimestamp(since);
        // Long.MAX_VALUE is the forward search's result when no arrival today is at or after
        // since.
        return (result.getTime() == Long.MAX_VALUE) ? "NO SERVICE" : SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(result);
    }

    public Date getNextStopTimestamp(Date since){
        return getNextStopTimestamp(since, false);
    }

    public Date getNextStopTimestamp(Date since, boolean reverse){
        if(arrivals.size() <= 0){
            // With no arrivals, the stop defers to the one before it in route.getStops(),
            // recursing until it reaches a stop that has arrivals.
            return route.getStops().get(route.getStops().indexOf(this) - 1).getNextStopTimestamp(since, reverse);
        }
        // The weekday comes from the current clock, not from since.
        AppConstants.DAY_OF_WEEK dow = AppConstants.DAY_OF_WEEK.fromIntegerDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

        if(since == null)
            since = Calendar.getInstance().getTime();

        Date bestDate;
        if(reverse){
            bestDate = new Date(0);
            for(int i = arrivals.size() - 1; i >= 0; i--){
                StopDate d = arrivals.get(i);
                // Keeps the latest running arrival not after since; if none qualifies, Date(0) is
                // returned.
                if(d.runs(dow) && (d.getDate().before(since) || d.getDate().equals(since)) && d.date.after(bestDate)){
                    bestDate = d.date;
                }
            }
        } else {
            bestDate = new Date(Long.MAX_VALUE);
            for(StopDate d : arrivals){
                // Keeps the earliest running arrival not before since; an arrival equal to since
                // counts.
                if(d.runs(dow) && (d.getDate().after(since) || d.getDate().equals(since)) && d.date.before(bestDate)){
                    bestDate = d.date;
                }
            }
        }
        return bestDate;
    }

    public boolean isGeometry() {
        return isGeometry;
    }

    public Route getRoute() {
        return route;
    }

    public void setArrivals(List<StopDate> arrivals) {
        this.arrivals = arrivals;
    }

    public static class StopDate{
        private Date date;
        int available;

        StopDate(Date d, int a){
            this.date = d;
            this.available = a;
        }

        public Date getDate(){
            return date;
        }

        boolean runs(AppConstants.DAY_OF_WEEK today){
            // available is a bit mask of days: a day runs when its val shares at least one set bit
            // with available.
            return (available & today.val) != 0;
        }
    }
}
