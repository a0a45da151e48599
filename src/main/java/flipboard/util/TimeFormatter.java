/*
 * Turns a timestamp into display text relative to the current clock. Short spans are measured in
 * elapsed minutes and hours. Longer ones use the difference in local calendar days, taken from
 * Julian day numbers at each moment's own UTC offset. formatTimestamp uses the compact elapsed
 * form for dates up to five calendar days back and formatRelativeTime for older ones.
 */
package flipboard.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import flipboard.app.R;
import flipboard.toolbox.Formatter;

public final class TimeFormatter {

    public static CharSequence formatDateTime(Context context, long date) {
        // Shows the date with its year and no time of day.
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Formats the time elapsed since the given date in minutes, hours or days.
     * When verbose is set, the short formats are used and the singular forms get the number filled in.
     */
    public static CharSequence formatElapsed(Context context, long date, boolean verbose) {
        // Positions 0 to 2 hold the minute, hour and day formats that take a count; positions 3 to
        // 5 hold the single-unit text. In verbose mode both halves use the short formats, and the
        // single-unit ones are filled with 1.
        int[] formatIds;
        if (verbose) {
            formatIds = new int[] {R.string.n_m_format, R.string.n_h_format, R.string.n_d_format, R.string.n_m_format, R.string.n_h_format, R.string.n_d_format};
        } else {
            formatIds = new int[] {R.string.n_mins_format, R.string.n_hours_format, R.string.n_days_format, R.string._1_min, R.string._1_hour, R.string._1_day};
        }

        long now = System.currentTimeMillis();
        long msAgo = now - date;
        long minutesAgo = msAgo / (60 * 1000);
        long hoursAgo = msAgo / (60 * 60 * 1000);
        Time timeNow = new Time();
        Time itemTime = new Time();
        timeNow.set(now);
        itemTime.set(date);

        // Day numbers use local offsets, so daysDiff counts midnights crossed rather than 24-hour
        // spans: 23:50 yesterday to 00:10 today gives 1.
        int thenJulianDay = Time.getJulianDay(date, itemTime.gmtoff);
        int nowJulianDay = Time.getJulianDay(now, timeNow.gmtoff);
        long daysDiff = nowJulianDay - thenJulianDay;

        // Up to one minute shows the single-minute text; this includes future dates, whose
        // difference is negative. Example: 90 seconds ago gives minutesAgo 1.
        if (minutesAgo <= 1) {
            String format = context.getString(formatIds[3]);
            if (verbose) {
                format = Formatter.format(format, 1);
            }
            return format;
        } else if (hoursAgo < 1) {
            String format = context.getString(formatIds[0]);
            return Formatter.format(format, minutesAgo);
        } else if (hoursAgo < 24) {
            if (hoursAgo == 1) {
                String format = context.getString(formatIds[4]);
                if (verbose) {
                    format = Formatter.format(format, hoursAgo);
                }
                return format;
            }

            String format = context.getString(formatIds[1]);
            return Formatter.format(format, hoursAgo);
        } else if (daysDiff == 1) {
            String format = context.getString(formatIds[5]);
            if (verbose) {
                format = Formatter.format(format, daysDiff);
            }
            return format;
        } else {
            String format = context.getString(formatIds[2]);
            return Formatter.format(format, daysDiff);
        }
    }

    public static CharSequence formatRelativeTime(Context context, long date) {
        long now = System.currentTimeMillis();
        long msAgo = now - date;
        long minutesAgo = msAgo / (60 * 1000);
        long hoursAgo = msAgo / (60 * 60 * 1000);

        // The first five minutes read as just now, compared in milliseconds.
        if (msAgo < 5 * DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.just_now);
        }

        // Under an hour, the minute count is formatted, e.g. 12 minutes.
        if (minutesAgo < 60) {
            if (minutesAgo == 1) {
                return context.getString(R.string._1_minute_ago);
            }

            String format = context.getString(R.string.n_minutes_ago_format);
            return Formatter.format(format, minutesAgo);
        }

        Time timeNow = new Time();
        Time itemTime = new Time();
        timeNow.set(now);
        itemTime.set(date);

        int thenJulianDay = Time.getJulianDay(date, itemTime.gmtoff);
        int nowJulianDay = Time.getJulianDay(now, timeNow.gmtoff);
        long daysDiff = nowJulianDay - thenJulianDay;

        // Reached only once an hour has passed; on the same calendar day the hour count is shown,
        // e.g. 3 hours 20 minutes ago gives 3.
        if (daysDiff == 0) {
            // if within the same day
            if (hoursAgo == 1) {
                return context.getString(R.string._1_hour_ago);
            }

            String format = context.getString(R.string.n_hours_ago_format);
            return Formatter.format(format, hoursAgo);
        }
        // Only the calendar difference counts here: at 00:30, a date at 23:20 the day before is 70
        // minutes old and still reads as yesterday.
        if (daysDiff == 1) {
            // if yesterday
            return context.getString(R.string.yesterday);
        } else if (daysDiff < 7) {
            // earlier this week, show day of week (e.g. Saturday)
            return DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (daysDiff < 365) {
            // within a year, short month without the year (e.g. Oct 18)
            return DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
        } else {
            // older, short month with the year
            return DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

    /**
     * Format a timestamp.
     * @param context for string retrieval
     * @param date to format
     * @return date formatted as relative time.
     */
    public static CharSequence formatTimestamp(Context context, long date) {
        long now = System.currentTimeMillis();

        Time timeNow = new Time();
        Time itemTime = new Time();
        timeNow.set(now);
        itemTime.set(date);

        int thenJulianDay = Time.getJulianDay(date, itemTime.gmtoff);
        int nowJulianDay = Time.getJulianDay(now, timeNow.gmtoff);
        long daysDiff = nowJulianDay - thenJulianDay;

        // Up to five calendar days use the verbose elapsed form; six days back falls through to
        // formatRelativeTime, which shows the weekday.
        if (daysDiff <= 5) {
            return TimeFormatter.formatElapsed(context, date, true);
        } else {
            return formatRelativeTime(context, date);
        }
    }
}
