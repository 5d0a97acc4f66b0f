package ca.synoza.utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Values shared across the app
 */
public class AppConstants {
    /**
     * Headers sent with every API request; sign-in puts the rider's "Authorization" entry here.
     */
    public static final Map<String, String> AuthHeaders = new HashMap<>();

    /**
     * Days of the week in Calendar.DAY_OF_WEEK order, each with its bit in a daysActive mask
     */
    public enum DAY_OF_WEEK {
        /**
         * Each value is 1 << ordinal, so a mask for Monday and Friday is 2 | 32 = 34.
         */
        SUNDAY(1), MONDAY(2), TUESDAY(4), WEDNESDAY(8), THURSDAY(16), FRIDAY(32), SATURDAY(64);

        public final int val;

        DAY_OF_WEEK(int val) {
            this.val = val;
        }

        /**
         * @param day a Calendar.DAY_OF_WEEK number, 1 (Sunday) to 7 (Saturday)
         */
        public static DAY_OF_WEEK fromIntegerDay(int day) {
            // Relies on declaration order matching Calendar: 1 gives SUNDAY, 7 SATURDAY; anything
            // outside 1 to 7 throws ArrayIndexOutOfBoundsException.
            return values()[day - 1];
        }

        public static DAY_OF_WEEK today() {
            // Uses the device's default time zone.
            return fromIntegerDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        }
    }
}
