/*
 * Builds one moment from the calendar day of one Date and the hour, minute and second of another,
 * both read through Calendar in the default time zone; CronUtil.getMergedTime calls it with
 * endOfDay false.
 */
package coldfusion.scheduling;

import java.util.Calendar;
import java.util.Date;

/**
 * The start or end of a scheduled task as one moment, from a date and a clock time given apart.
 */
public class CronTabEntry {

    /**
     * The day of date at the clock time of time. Without a time the day starts at 0:00:00, or
     * ends at 23:59:59 with endOfDay.
     */
    public static Date mergeDates(Date date, Date time, boolean endOfDay) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar clock = Calendar.getInstance();
        if (time != null) {
            clock.setTime(time);
        } else {
            // Only the clock fields are overwritten; the date that clock still holds is never
            // read.
            clock.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
            clock.set(Calendar.MINUTE, endOfDay ? 59 : 0);
            clock.set(Calendar.SECOND, endOfDay ? 59 : 0);
        }
        day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, clock.get(Calendar.SECOND));
        // Milliseconds are zeroed, so a time of 10:15:30.750 gives exactly 10:15:30.000 on the
        // day.
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }
}
