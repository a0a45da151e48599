/*
 * Formats timestamps for display and shifts the device clock by a server offset.
 */
package com.helpshift.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    /**
     * A time in milliseconds as the short time of day when it is today, else as the date.
     */
    public static String formatTime(long timestamp) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        // Both year and day of year must match in the default time zone, so 31 December and 1
        // January of the next year count as different days.
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        DateFormat format = today ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.MEDIUM);
        return format.format(new Date(timestamp));
    }

    /** Now in milliseconds on the server's clock, given the server's lead in seconds. */
    public static long getAdjustedTime(float serverTimeDelta) {
        // A lead of 2.5 seconds adds 2500 ms; a negative delta, for a server that is behind,
        // subtracts instead.
        return System.currentTimeMillis() + (long) (serverTimeDelta * 1000);
    }
}
