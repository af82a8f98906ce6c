/*
 * Keeps a CFML date as a Date instant and converts it both ways. toOleDays and fromOleDays shift
 * by the zone offset against a fixed UTC epoch. toString prints through a pattern and zone that
 * subclasses override. parseCrazyDate tokenizes the text and collects numbers, a time and a month
 * name in one pass. It then picks year, month and day by the count and widths of the numbers, and
 * a strict Calendar rejects days that do not exist.
 */
package coldfusion.runtime;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The CFML date-time value. As a number it is the OLE automation date: days since 30 December
 * 1899 00:00 local time, the time of day as the fraction. As a string it is the ODBC timestamp
 * {ts 'yyyy-mm-dd hh:mm:ss'}.
 */
public class OleDateTime extends Date {
    private static final long serialVersionUID = 1L;
    private static final long DAY = 24L * 60 * 60 * 1000;

    public OleDateTime() {
        super();
    }

    public OleDateTime(long millis) {
        super(millis);
    }

    public OleDateTime(Date date) {
        super(date.getTime());
    }

    /** From an OLE day number. */
    public OleDateTime(double oleDays) {
        super(fromOleDays(oleDays, TimeZone.getDefault()));
    }

    /** The time zone the value is shown and counted in. */
    protected TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    /** The pattern of toString, inside the ODBC braces. */
    protected String getPattern() {
        // In SimpleDateFormat, text between single quotes is literal and two quotes make one
        // quote, so this prints the braces and the ts word around the date and time.
        return "'{ts '''yyyy-MM-dd HH:mm:ss'''}'";
    }

    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat(getPattern(), Locale.US);
        format.setTimeZone(getTimeZone());
        return format.format(this);
    }

    public static double toOleDays(Date date) {
        // A subclass's zone is used when it overrides getTimeZone; a plain Date uses the default
        // zone.
        TimeZone tz = date instanceof OleDateTime ? ((OleDateTime) date).getTimeZone() : TimeZone.getDefault();
        // Adding the offset gives local wall-clock milliseconds, which the day count is measured
        // in: one hour ahead of UTC, 6 UTC hours past the epoch is 7 local hours, 7/24 ≈ 0.2917
        // days.
        long local = date.getTime() + tz.getOffset(date.getTime());
        return (local - OLE_EPOCH_UTC) / (double) DAY;
    }

    /** The date of an OLE day number, counted in the default time zone. */
    public static OleDateTime fromOleDays(double oleDays) {
        return new OleDateTime(fromOleDays(oleDays, TimeZone.getDefault()));
    }

    private static long fromOleDays(double oleDays, TimeZone tz) {
        // Reads the count as wall-clock fields: the epoch plus the days is laid out in UTC, and
        // its fields are then set in tz, so 1.5 is local noon of the day after the epoch in any
        // zone.
        long local = OLE_EPOCH_UTC + Math.round(oleDays * DAY);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(local);
        Calendar l = Calendar.getInstance(tz);
        l.clear();
        l.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        l.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
        return l.getTimeInMillis();
    }

    /** 30 December 1899 00:00 UTC. */
    private static final long OLE_EPOCH_UTC = -2209161600000L;

    // ------------------------------------------------------------------ lenient parsing

    /**
     * Reads the date and time forms people write, in the default time zone:
     * <ul>
     * <li>month/day/year with / - or . between ("3/14/2024", "3-14-24"), year first when it has
     * four digits ("2024-03-14", "2024/3/14");</li>
     * <li>month names or their first three letters, before or after the day ("March 14, 2024",
     * "14 Mar 2024", "Thu, 14 Mar 2024"); a weekday name is skipped;</li>
     * <li>a time h:mm[:ss[.ms]] with an optional AM/PM, alone (on 30 December 1899) or after the
     * date, ISO "T" between them allowed;</li>
     * <li>the ODBC forms {ts '...'}, {d '...'} and {t '...'}.</li>
     * </ul>
     * Two-digit years below 30 are taken as 20xx, others as 19xx. Returns null for text that is
     * no date, or names a day that does not exist.
     */
    public static Date parseCrazyDate(String s) {
        if (s == null) return null;
        String text = s.trim();
        if (text.startsWith("{") && text.endsWith("}")) {
            // Only the text between the first and the last single quote is read; the ts, d or t
            // word before it is not checked.
            int q1 = text.indexOf('\''), q2 = text.lastIndexOf('\'');
            if (q1 < 0 || q2 <= q1) return null;
            text = text.substring(q1 + 1, q2).trim();
        }
        if (text.length() == 0) return null;
        List<String> tokens = tokenize(text);
        if (tokens == null) return null;

        int year = -1, month = -1, day = -1;
        // An hour of -1 marks that no time was seen; minutes, seconds and milliseconds default to
        // 0.
        int hour = -1, minute = 0, second = 0, millis = 0;
        String ampm = null;
        List<Integer> numbers = new ArrayList<>();
        // widths keeps the digit count of each number, which decides which number is the year.
        List<Integer> widths = new ArrayList<>();
        int monthFromName = -1;

        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            char c = t.charAt(0);
            if (Character.isDigit(c)) {
                // a time: digits followed by ':'
                if (i + 1 < tokens.size() && tokens.get(i + 1).equals(":")) {
                    // A second time in the text rejects it.
                    if (hour >= 0) return null;
                    hour = parseTimePart(t);
                    i += 2;
                    if (i >= tokens.size() || !isNumber(tokens.get(i))) return null;
                    minute = parseTimePart(tokens.get(i));
                    if (i + 2 < tokens.size() && tokens.get(i + 1).equals(":") && isNumber(tokens.get(i + 2))) {
                        i += 2;
                        second = parseTimePart(tokens.get(i));
                        if (i + 2 < tokens.size() && tokens.get(i + 1).equals(".") && isNumber(tokens.get(i + 2))) {
                            i += 2;
                            // Fraction digits are padded or cut to three: '5' is 500 ms, '123456'
                            // is 123 ms.
                            String ms = (tokens.get(i) + "00").substring(0, 3);
                            millis = Integer.parseInt(ms);
                        }
                    }
                    continue;
                }
                // No date part has more than four digits; the check also keeps Integer.valueOf
                // within int.
                if (t.length() > 4) return null;
                numbers.add(Integer.valueOf(t));
                widths.add(t.length());
            } else if (Character.isLetter(c)) {
                String w = t.toLowerCase(Locale.ENGLISH);
                if (w.equals("am") || w.equals("pm") || w.equals("a") || w.equals("p")) {
                    // AM or PM is allowed once, and only after a time.
                    if (hour < 0 || ampm != null) return null;
                    ampm = w.substring(0, 1);
                } else if (w.equals("t") && hour < 0) {
                    continue;
                } else if (w.equals("z") || w.equals("utc") || w.equals("gmt")) {
                    // Zone words are skipped; the value is still built in the default zone.
                    continue;
                } else if (monthIndex(w) >= 0) {
                    // A second month name rejects the text.
                    if (monthFromName >= 0) return null;
                    monthFromName = monthIndex(w);
                } else if (weekdayIndex(w) < 0) {
                    return null;
                }
            }
            // separators are skipped
        }

        if (monthFromName >= 0) {
            month = monthFromName + 1;
            if (numbers.size() == 2) {
                // When the first number has four digits, it is the year and the second is the day.
                // Otherwise the first is the day and the second is the year, widened by fullYear.
                if (widths.get(0) == 4) {           // 2024 March 14
                    year = numbers.get(0);
                    day = numbers.get(1);
                } else {                            // March 14 2024, 14 March 2024
                    day = numbers.get(0);
                    year = fullYear(numbers.get(1), widths.get(1));
                }
            } else if (numbers.size() == 1) {
                // "March 2024" is the first of the month; "March 14" is this year
                if (widths.get(0) == 4) {
                    year = numbers.get(0);
                    day = 1;
                } else {
                    day = numbers.get(0);
                    // A missing year is the current year, read from the clock at parse time.
                    year = Calendar.getInstance().get(Calendar.YEAR);
                }
            } else {
                return null;
            }
        } else if (numbers.size() == 3) {
            if (widths.get(0) == 4 || widths.get(0) == 3) {   // year first: y-m-d
                year = numbers.get(0);
                month = numbers.get(1);
                day = numbers.get(2);
            } else {                                        // m/d/y
                month = numbers.get(0);
                day = numbers.get(1);
                year = fullYear(numbers.get(2), widths.get(2));
            }
        } else if (numbers.size() == 2 && hour < 0) {
            // "3/2024" is the first of the month; "3/14" is this year
            month = numbers.get(0);
            // With two numbers and no time, the first is the month; a four-digit second number is
            // a year, else it is a day of the current year.
            if (widths.get(1) == 4) {
                year = numbers.get(1);
                day = 1;
            } else {
                day = numbers.get(1);
                year = Calendar.getInstance().get(Calendar.YEAR);
            }
        } else if (numbers.isEmpty() && hour >= 0) {
            // A time alone falls on day zero of the OLE count, so toOleDays gives just the
            // fraction of the day.
            year = 1899;
            month = 12;
            day = 30;
        } else {
            // Rejected here: no numbers and no time, one number without a month name, two numbers
            // with a time, or four or more numbers.
            return null;
        }

        if (hour < 0) hour = 0;
        if (ampm != null) {
            // With AM/PM the hour must be 1 to 12: 3 PM becomes 15, 12 PM stays 12, 12 AM becomes
            // 0.
            if (hour < 1 || hour > 12) return null;
            if (ampm.equals("p") && hour < 12) hour += 12;
            if (ampm.equals("a") && hour == 12) hour = 0;
        }
        // The upper bound of the day is left to the strict calendar below.
        if (month < 1 || month > 12 || day < 1 || year < 100 || year > 9999 || hour > 23 || minute > 59
                || second > 59) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Non-lenient, so a day past the end of the month makes getTime throw
        // IllegalArgumentException instead of rolling over, and the text is rejected.
        cal.setLenient(false);
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        try {
            return new OleDateTime(cal.getTime());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int fullYear(int year, int width) {
        // Years of one or two digits pivot at 30: 5 gives 2005, 29 gives 2029, 30 gives 1930.
        // Three and four digits stay as written.
        if (width <= 2) return year < 30 ? 2000 + year : 1900 + year;
        return year;
    }

    private static boolean isNumber(String t) {
        return t.length() > 0 && Character.isDigit(t.charAt(0));
    }

    /** A run of ASCII digits; too long a run gives a value past every range check. */
    private static int parseTimePart(String t) {
        // Nine digits always fit an int, so parseInt cannot overflow here; longer runs give
        // MAX_VALUE, which the range checks reject.
        return t.length() > 9 ? Integer.MAX_VALUE : Integer.parseInt(t);
    }

    /** Digits, letters and single separators; null when the text holds anything else. */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            // Only ASCII digits form numbers, so parseInt always accepts them; other Unicode
            // digits reach the reject branch.
            if (c < 128 && Character.isDigit(c)) {
                while (j < n && text.charAt(j) < 128 && Character.isDigit(text.charAt(j))) j++;
                tokens.add(text.substring(i, j));
            } else if (Character.isLetter(c)) {
                while (j < n && Character.isLetter(text.charAt(j))) j++;
                tokens.add(text.substring(i, j));
            } else if ("/-.:,".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
            } else if (!Character.isWhitespace(c)) {
                return null;
            }
            i = j;
        }
        return tokens;
    }

    private static final String[] MONTHS = new DateFormatSymbols(Locale.ENGLISH).getMonths();
    private static final String[] WEEKDAYS = new DateFormatSymbols(Locale.ENGLISH).getWeekdays();

    private static int monthIndex(String w) {
        for (int m = 0; m < 12; m++) {
            String name = MONTHS[m].toLowerCase(Locale.ENGLISH);
            // A word of three letters or more matches the first month name it begins: 'sept' is
            // September, 'mar' is March, and 'ma' matches nothing.
            if (w.equals(name) || (w.length() >= 3 && name.startsWith(w) && w.length() <= name.length())) {
                return m;
            }
        }
        return -1;
    }

    private static int weekdayIndex(String w) {
        // Starts at 1 because getWeekdays indexes days by Calendar.SUNDAY, which is 1.
        for (int d = 1; d < WEEKDAYS.length; d++) {
            String name = WEEKDAYS[d].toLowerCase(Locale.ENGLISH);
            if (w.equals(name) || (w.length() >= 3 && name.startsWith(w))) return d;
        }
        return -1;
    }
}
