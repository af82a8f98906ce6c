/*
 * Converts WDDX date-time text to a Date and back. parseDate matches the whole text against one
 * pattern, then builds the instant in a strict Gregorian calendar, using a fixed-offset zone when
 * the text carries one and the default zone otherwise. It returns null rather than throwing when
 * the text does not match or names an impossible field. stringValueOf writes the fields in the
 * default zone, without zero padding or fractions of a second.
 */
package coldfusion.wddx;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WDDX date-time text: "yyyy-m-dTh:m:s", optionally followed by fractions of a second and by
 * a time zone offset ("+h:m", "-h:m" or "Z"). A time without a zone is local time.
 */
class ISO8601 {
    /**
     * Groups 1-3 hold the date, 4-6 the time, 7 the fraction digits, 8 the whole zone, 9 its sign
     * and 10-11 its hours and minutes. Time and zone are optional, so a bare date parses as
     * midnight.
     */
    private static final Pattern DATE = Pattern.compile(
        "\\s*(\\d{1,4})-(\\d{1,2})-(\\d{1,2})(?:T(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d+))?)?)?"
        + "\\s*(Z|([+-])(\\d{1,2})(?::?(\\d{1,2}))?)?\\s*");

    /** The date of the text, or null if it is no such date. */
    static Date parseDate(String s) {
        Matcher m = DATE.matcher(s);
        if (!m.matches())
            return null;
        Calendar c = new GregorianCalendar();
        // Non-lenient, so an out-of-range field such as month 13 makes getTime throw
        // IllegalArgumentException, which is returned as null below.
        c.setLenient(false);
        // A new calendar starts at the current time; clearing it stops unset fields such as
        // milliseconds from keeping those values.
        c.clear();
        if (m.group(8) != null) {
            int offset = 0;
            if (m.group(9) != null) {
                // Example: "+05:30" gives (5*60+30)*60000 = 19800000 ms. "Z" leaves group 9 null
                // and the offset at 0.
                offset = (Integer.parseInt(m.group(10)) * 60 + (m.group(11) != null ? Integer.parseInt(m.group(11)) : 0)) * 60000;
                if (m.group(9).equals("-"))
                    offset = -offset;
            }
            c.setTimeZone(new java.util.SimpleTimeZone(offset, "WDDX"));
        }
        try {
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                  num(m.group(4)), num(m.group(5)), num(m.group(6)));
            if (m.group(7) != null)
                c.set(Calendar.MILLISECOND, (int) (Double.parseDouble("0." + m.group(7)) * 1000));
            return c.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    /** The text of a date in local time, with the local zone's offset when asked for. */
    static String stringValueOf(Date d, boolean withTimezone) {
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        StringBuilder sb = new StringBuilder();
        sb.append(c.get(Calendar.YEAR)).append('-').append(c.get(Calendar.MONTH) + 1).append('-')
          .append(c.get(Calendar.DAY_OF_MONTH)).append('T').append(c.get(Calendar.HOUR_OF_DAY)).append(':')
          .append(c.get(Calendar.MINUTE)).append(':').append(c.get(Calendar.SECOND));
        if (withTimezone) {
            // Offset in minutes of the default zone at that instant, so daylight saving is
            // counted. For example, -330 is written as "-5:30".
            int offset = TimeZone.getDefault().getOffset(d.getTime()) / 60000;
            sb.append(offset < 0 ? '-' : '+').append(Math.abs(offset) / 60).append(':').append(Math.abs(offset) % 60);
        }
        return sb.toString();
    }
}
