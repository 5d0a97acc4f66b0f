package ca.synoza.clientapp_bh.route;

import ca.synoza.clientapp_bh.Stop;
import ca.synoza.clientapp_bh.ZOOM_LEVEL;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class describes a marker where we want to know the next arrival time
 *
 * When just initialized, it wants a stop to attach to
 *      and displays the next arrival time at that stop
 */
public class ArrivalMarker extends RouteMarker {
    Stop myStop;
    Date time=null;

    /**
     * Convenience constructor
     *
     */
    public ArrivalMarker(String name, int resourceID, Stop stop){
        super(name,resourceID,stop.getPosition());
        // An empty name gets a generic "Bus Stop" title and a zoom level, since unnamed stops
        // still need a readable label.
        if ("".equals(name)){
            this.markerName="Bus Stop";
            this.zoomLevel= ZOOM_LEVEL.CLOSEST;
        }
        this.myStop=stop;
    }

    /**
     * This construcctor gives an extra parameter to set a current time
     */
    public ArrivalMarker(String name,int resourceID,Stop stop,Date time){
        super(name,resourceID,stop.getPosition());
        if ("".equals(name)){
            this.markerName = "Bus Stop";
            this.zoomLevel =ZOOM_LEVEL.CLOSE;
        }
        this.myStop = stop;
        this.time=time;
    }

    public MarkerOptions build(){
        return super.build()
                .snippet("next arrival at " + this.myStop.getNextStopTime(time));
    }

    /**
     * Update the variables in the UI when a user clicks on it
     * @param m
     * @param current
     */
    public void onClick(Marker m,Date current){
        // A fixed time given at construction overrides the click time, so a marker pinned to a
        // trip always shows that trip's departures.
        Date now = this.time==null ? current : time;
        Date nextDepart = this.myStop.getNextStopTimestamp(now);
        //One minute before to make sure it's in the past
        Date prevDepart = this.myStop.getNextStopTimestamp(new Date(nextDepart.getTime()-60000),true);
        // Stepping forward one minute skips past nextDepart so the following departure is found,
        // e.g. 10:15 becomes 10:16 and may find 10:45.
        Date newNextDepart = nextDepart.getTime()==Long.MAX_VALUE ? nextDepart
                : this.myStop.getNextStopTimestamp(new Date(nextDepart.getTime()+60000));
        DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // A timestamp of Long.MAX_VALUE (0 looking back) means no departure was found, so a
        // placeholder is shown instead of a formatted date.
        String prev = prevDepart.getTime()==0 ? "--:--" : sdf.format(prevDepart);
        String next = nextDepart.getTime()==Long.MAX_VALUE ? "NO SERVICE" : sdf.format(nextDepart);
        String nextNext = newNextDepart.getTime()==Long.MAX_VALUE ? "--;--" : sdf.format(newNextDepart);
        m.setSnippet("Next departures: "
                + next
                + ", "
                + nextNext
                + "\nPreviously left at: "
                + prev);
    }
}
