/*
 * Static helpers for the WebDAV Exchange code: splitting comma lists, mapping a Java TimeZone to a
 * CDO time zone id through a fixed table, and writing dates in the long Exchange form. The methods
 * share only the constant table. Each date call builds its own formatter, so no formatter is
 * shared between threads.
 */
package coldfusion.exchange.webdav;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Helpers shared by the Exchange protocol layers and tags.
 */
public class Utils {

    /**
     * The pieces of a comma separated list, untrimmed, empty pieces included; an empty array for
     * null.
     */
    public static String[] splitString(String value) {
        if (value == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int comma;
        // Each pass takes the text up to the next comma and moves start past it; e.g. "a,,b"
        // yields "a" and "", and the loop ends with start at 3.
        while ((comma = value.indexOf(',', start)) >= 0) {
            parts.add(value.substring(start, comma));
            start = comma + 1;
        }
        // The text after the last comma is always added, so "a," gives ["a", ""] and "" gives
        // [""], one empty piece rather than an empty array.
        parts.add(value.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** CDO time zone ids (CdoTimeZoneId) and a zone of each. */
    private static final Object[][] CDO_ZONES = { { 0, "UTC" }, { 1, "Europe/London" }, { 3, "Europe/Paris" },
            { 5, "Europe/Bucharest" }, { 7, "Europe/Athens" }, { 8, "America/Sao_Paulo" }, { 9, "America/Halifax" },
            { 10, "America/New_York" }, { 11, "America/Chicago" }, { 12, "America/Denver" }, { 13, "America/Los_Angeles" },
            { 14, "America/Anchorage" }, { 15, "Pacific/Honolulu" }, { 17, "Pacific/Auckland" }, { 18, "Australia/Brisbane" },
            { 19, "Australia/Adelaide" }, { 20, "Asia/Tokyo" }, { 21, "Asia/Singapore" }, { 22, "Asia/Bangkok" },
            { 23, "Asia/Kolkata" }, { 24, "Asia/Dubai" }, { 25, "Asia/Tehran" }, { 26, "Asia/Baghdad" },
            { 27, "Asia/Jerusalem" }, { 28, "America/St_Johns" }, { 45, "Asia/Shanghai" }, { 51, "Europe/Moscow" } };

    /**
     * The CDO time zone id of a Java time zone: the first with the same rules, else the first with
     * the same offset from UTC, else 0 (UTC).
     */
    public static int guessCDOTimeZoneId(TimeZone tz) {
        // An exact match on offset and daylight saving rules beats a zone that only shares the
        // standard offset; table order breaks ties, so the earliest matching entry wins.
        for (Object[] zone : CDO_ZONES) {
            if (TimeZone.getTimeZone((String) zone[1]).hasSameRules(tz)) {
                return (Integer) zone[0];
            }
        }
        // Raw offsets only, daylight saving ignored: a +1h zone not in the table gets 3
        // (Europe/Paris), while a +05:45 zone matches nothing and falls to 0.
        for (Object[] zone : CDO_ZONES) {
            if (TimeZone.getTimeZone((String) zone[1]).getRawOffset() == tz.getRawOffset()) {
                return (Integer) zone[0];
            }
        }
        return 0;
    }

    /**
     * A date as a long Exchange date (with milliseconds): in UTC, e.g. 2026-12-20T10:00:00.000Z, or
     * with utc false in the local time zone with its offset, e.g. 2026-12-20T11:00:00.000+01:00.
     */
    public static String localToLongExchangeDate(java.util.Date date, boolean utc) {
        // XXX writes the offset as +01:00, or as Z when the offset is zero, so on a UTC host the
        // local form also ends in Z.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(utc ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        if (utc) {
            // Without this the formatter would use the JVM default zone, and the literal Z would
            // label local time as UTC.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return f.format(date);
    }
}
