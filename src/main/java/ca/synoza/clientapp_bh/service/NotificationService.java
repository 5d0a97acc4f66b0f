/*
 * Runs a background service that polls live shuttle positions and raises notifications when a
 * shuttle reaches a registered near or far point, or when a set alert time passes. A start intent
 * stores the points and alert time in static fields, and a timer from onCreate calls
 * updateBusLocation every 10 seconds to compare each bus against them using radius. Each
 * notification clears the state it fired on and reports its type through NotificationBinder, whose
 * actions are dropped once they return true. Bound clients use that binder to register actions and
 * to ask whether an alert is still pending.
 */
package ca.synoza.clientapp_bh.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ca.synoza.clientapp_bh.R;
import ca.synoza.clientapp_bh.activity.MainActivity;
import ca.synoza.utils.AppConstants;
import ca.synoza.utils.GeoUtil;
import ca.synoza.utils.HttpHelper;

import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * Coordinate extras default to 0 when absent, and onHandleIntent treats 0 as missing.
     */
    public static final String EXTRA_NEAR_LAT = "NotificationService.EX_NEARLAT";
    public static final String EXTRA_NEAR_LNG = "NotificationService.EX_NEARLNG";
    public static final String EXTRA_FAR_LAT = "NotificationService.EX_FARLAT";
    public static final String EXTRA_FAR_LNG = "NotificationService.EX_FARLNG";
    public static final String EXTRA_TIMED_NOTIF = "NotificationService.EX_TIME";

    /**
     * Read by the platform as alternating off and on durations in milliseconds: wait 300, buzz
     * 200, three times over.
     */
    private static final long[] VIBRATION = new long[]{300, 200, 300, 200, 300, 200};

    /**
     * Epoch milliseconds after which the time alert fires, with 0 meaning none. Static, so it is
     * shared with the timer thread.
     */
    static long alertTime;

    static LatLng nearbyLocation;
    static LatLng distantLocation;
    /**
     * Threshold for GeoUtil.DistBetween results; onCreate sets it to 100.
     */
    static float radius;
    /**
     * Route number appended to the bus endpoint URL; nothing here changes it from 10.
     */
    static String route = "10";

    /**
     * Recreated in each onCreate, so actions registered on an earlier binder are lost when the
     * service is created again.
     */
    static  NotificationBinder binder;

    Timer locationUpdater;

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NOTIF", "Notification Service Created");

        binder = new NotificationBinder();

        locationUpdater = new Timer();

        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                updateBusLocation();
            }
        };

        // The first poll runs after 10 seconds and then every 10 seconds on the Timer's own
        // thread, while onHandleIntent runs on the main thread, so both write the static fields.
        locationUpdater.schedule(updateTask, 10 * 1000, 10 * 1000); //every 10 seconds

        radius = 100f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationUpdater.cancel();
        Log.d("NOTIF", "Notification Service Ended");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NOTIF", "Recieve start command");
        onHandleIntent(intent);

        // Asks the system to restart the service with the last intent if its process is killed, so
        // the registered points are restored.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Each intent replaces alertTime, setting it to 0 when no time extra is given. A near point
     * without a far point keeps any earlier far point, and a missing near point clears both; a
     * real coordinate of exactly 0 also counts as missing.
     */
    protected void onHandleIntent(Intent intent) {
        double nlat = intent.getDoubleExtra(EXTRA_NEAR_LAT, 0);
        double nlng = intent.getDoubleExtra(EXTRA_NEAR_LNG, 0);

        double flat = intent.getDoubleExtra(EXTRA_FAR_LAT, 0);
        double flng = intent.getDoubleExtra(EXTRA_FAR_LNG, 0);

        alertTime = intent.getLongExtra(EXTRA_TIMED_NOTIF, 0);

        if (nlat != 0 && nlng != 0) {
            nearbyLocation = new LatLng(nlat, nlng);
            Log.d("NOTIF", "register near: " + nearbyLocation);

            if (flat != 0 && flng != 0) {
                distantLocation = new LatLng(flat, flng);
                Log.d("NOTIF", "register far: " + distantLocation);
            }
        } else {
            nearbyLocation = null;
            distantLocation = null;
        }
    }

    /**
     * Shows a notification in the notification bar
     *
     * @param msg The message to send through the notification
     */
    private void displayNotification(String msg) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new android.support.v7.app.NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_stop)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(),
                                R.drawable.bh_icon_128))
                        .setContentTitle("TapShuttle")
                        .setContentText(msg)
                        .setVibrate(VIBRATION)
                        .setSound(alarmSound)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Creates an explicit intent for an Activity in the app
        Intent resultIntent = new Intent(this, MainActivity.class);

        // From Jelly Bean on the intent is wrapped through a task stack; older versions use a
        // plain activity PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
        } else {
            mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(
                1,
                mBuilder.build()
        );
    }

    /**
     * Checks every 10 seconds, if the current time, stored bus location, and timed notifications
     * are close enough to send a notification to the user
     */
    private void updateBusLocation() {
        // Nothing is polled or checked while no near point is set, so a time alert alone never
        // fires.
        if (nearbyLocation != null) {
            try {
                if (alertTime > 0) {
                    long now = System.currentTimeMillis();

                    if (now > alertTime) {
                        alertTime = 0;
                        displayNotification("Your shuttle is less than 10 minutes away");
                        binder.sentNotification(OnNotificationSentAction.NOTIF_TYPE.TIME);
                    }
                }

                URL busURL = new URL("https://shuttle.transit.example/api/bus/route/" + route);
                // A response of exactly "ERR" skips this round; otherwise it must be a JSON array
                // of objects with busNumber, lat and long.
                String rsp = HttpHelper.sendRequest(busURL, "GET", null, AppConstants.AuthHeaders);

                if (!"ERR".equals(rsp)) {
                    JSONArray busArray = new JSONArray(rsp);

                    for (int i = 0; i < busArray.length(); i++) {
                        JSONObject track = busArray.getJSONObject(i);
                        String busid = track.getString("busNumber");

                        LatLng location = new LatLng(track.getDouble("lat"), track.getDouble("long"));
                        // The near check takes precedence for each bus: with radius 100, a bus 80
                        // from the near point raises the arrival notification even if it is also
                        // within 100 of the far point.
                        float ndist = GeoUtil.DistBetween(location, nearbyLocation);
                        float fdist = GeoUtil.DistBetween(location, distantLocation);

                        Log.d("NOTIF", "near: " + nearbyLocation + " far: " + distantLocation);
                        Log.d("NOTIF", "neard: " + ndist + " fard: " + fdist);

                        if (ndist < radius) {
                            displayNotification("shuttle " + busid + " is here, departs in 2 mins");
                            // The far check below is skipped for this same bus, whose far
                            // distance was measured before the alert was cleared.
                            nearbyLocation = null;
                            distantLocation = null;
                            alertTime = 0;
                            binder.sentNotification(OnNotificationSentAction.NOTIF_TYPE.NEAR);
                        } else if (fdist < radius) {
                            displayNotification("Your shuttle is nearby!");
                            // Only the far point is cleared, so the near alert stays armed and can
                            // still fire on a later poll.
                            distantLocation = null;
                            binder.sentNotification(OnNotificationSentAction.NOTIF_TYPE.FAR);
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returning true from notificationSent unregisters the action after the current dispatch.
     */
    public interface OnNotificationSentAction {
        enum NOTIF_TYPE {
            NEAR,
            FAR,
            TIME
        }

        boolean notificationSent(NOTIF_TYPE t);
    }
    public class NotificationBinder extends Binder {
        List<OnNotificationSentAction> sentActions;

        NotificationBinder() {
            sentActions = new LinkedList<>();
        }

        public boolean isPendingNotification() {
            return nearbyLocation != null;
        }

        /**
         * Consumed actions are removed after the loop, because removing inside the for-each over
         * the LinkedList would throw ConcurrentModificationException.
         */
        private synchronized void sentNotification(OnNotificationSentAction.NOTIF_TYPE t) {
            List<OnNotificationSentAction> consumed = new LinkedList<>();
            for (OnNotificationSentAction a : sentActions) {
                if (a.notificationSent(t)) {
                    consumed.add(a);
                }
            }

            sentActions.removeAll(consumed);
        }

        public synchronized void clearAction(OnNotificationSentAction a) {
            sentActions.remove(a);
        }

        public synchronized void addAction(OnNotificationSentAction a) {
            sentActions.add(a);
        }
    }

}
