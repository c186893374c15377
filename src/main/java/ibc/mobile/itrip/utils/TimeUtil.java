/*
 * Converts decimal hours to HH:MM:SS, truncating each part. For example, 2.25 gives 02:15:00.
 */
package ibc.mobile.itrip.utils;

public abstract class TimeUtil {

    public static String formatDecimalHours (double time) {
        int hours = (int) time;
        double minutesAndSeconds = (time - hours) * 60;
        int minutes = (int) minutesAndSeconds;
        double seconds = (minutesAndSeconds - minutes) * 60;
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", (int) seconds);
    }

}
