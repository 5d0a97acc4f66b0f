/*
 * Map marker for a bar on a Brewhopper route, carrying its address, website, phone, a departure
 * list and opening hours for each weekday. setBarInfo stores the text fields and parses a
 * whitespace-separated hours string into formatted ranges keyed by weekday. getHours then looks up
 * today's entry.
 */
package ca.synoza.clientapp_bh.route;

import ca.synoza.utils.AppConstants;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class BrewhopperMarker extends RouteMarker {
    /**
     * Shared by all instances; the "hh:mmaa" pattern gives 12-hour times with an AM/PM marker, so
     * hour value 17.5 prints as 05:30PM.
     */
    private static SimpleDateFormat hoursFormat= new SimpleDateFormat("hh:mmaa", Locale.getDefault());

    private String location;
    private String website;
    private String phone;
    private String departures;
    private Map<AppConstants.DAY_OF_WEEK, String> hours;
    public BrewhopperMarker(String name,int resourceID,LatLng position){
        super(name,resourceID,position);
        hours = new HashMap<>();
    }

    public void setBarInfo(String addr,String phone,String hours,String url,String deps){
        location = addr;
        website = url;
        this.phone = phone;
        departures=deps;
        //Entries are: day, opening hour, closing hour
        Scanner parse= new Scanner(hours);
        // A missing or non-numeric token makes nextInt or nextFloat throw, ending the parse
        // partway.
        while (parse.hasNext()){
            AppConstants.DAY_OF_WEEK dow = AppConstants.DAY_OF_WEEK.fromIntegerDay(parse.nextInt());
            //Hours from 0 to 24
            float open = parse.nextFloat(), closed=parse.nextFloat();
            Calendar c= Calendar.getInstance();
            // The whole part gives the hour and the fraction gives the minutes: 17.5 becomes hour
            // 17 and minute round(0.5*60)=30.
            c.set(Calendar.HOUR_OF_DAY,(int)Math.floor(open));
            c.set(Calendar.MINUTE,Math.round(open%1f*60));
            String openStr= this.hoursFormat.format(c.getTime());
            c.set(Calendar.HOUR_OF_DAY,(int)Math.floor(closed));
            c.set(Calendar.MINUTE,Math.round(closed%1f*60));
            String closeStr= this.hoursFormat.format(c.getTime());
            // A later record for the same day replaces the earlier one, since the map keeps one
            // range per day.
            this.hours.put(dow,openStr + " - " + closeStr);
        }
    }
    /**
     * Returns the address of this marker
     * @return address of this marker
     */
    public String getLocation(){
        return this.location;
    }

    /**
     * Returns website
     * @return website
     */
    public String getWebsite(){
        return this.website;
    }
    /**
     * Returns phone number
     * @return phone number
     */
    public String getPhone(){
        return this.phone;
    }

    /**
     * Returns parsed hours from store hours
     * @return parsed hours from store hours
     */
    public String getHours(){
        String open = this.hours.get(AppConstants.DAY_OF_WEEK.today());
        // A day with no parsed record reports "Closed".
        return open==null? "Closed": open;
    }
    /**
     * Returns departures
     * @return departures
     */
    public String getDepartures(){
        return this.departures;
    }
}
