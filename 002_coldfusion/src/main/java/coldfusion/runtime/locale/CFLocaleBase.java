/*
 * Pairs a Java Locale with its CFML name and gives subclasses static helpers. isNumberOnly tells a
 * plain number from a date. The two mask converters scan a CFML mask left to right and copy quoted
 * text as a Java quoted literal. They measure each run of one letter with run and map that run to
 * Java date pattern letters. Unknown letters are quoted so Java does not read them as pattern
 * letters, and other characters pass through unchanged.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

import java.util.Locale;

/**
 * What every CFML locale shares: the Java locale it stands for, its CFML name ("English (US)"),
 * and the translation of CFML date and time masks to Java patterns.
 */
public abstract class CFLocaleBase {
    protected final Locale locale;
    protected final String cfLocaleString;

    protected CFLocaleBase(Locale locale, String cfLocaleString) {
        this.locale = locale;
        this.cfLocaleString = cfLocaleString;
    }

    public Locale GetJavaLocaleObj() {
        return locale;
    }

    public String GetCFLocaleString() {
        return cfLocaleString;
    }

    /** Whether the text is a plain number (digits, one decimal point, a sign), which no date is. */
    public static boolean isNumberOnly(String s) {
        String t = s.trim();
        // Only one leading sign is removed, so "+-5" keeps its "-" and fails below; "-" alone
        // leaves nothing and returns false.
        if (t.startsWith("-") || t.startsWith("+")) t = t.substring(1);
        if (t.length() == 0) return false;
        boolean dot = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // A second point falls to the else branch, because '.' sorts below '0', so "1.2.3" is
            // rejected.
            if (c == '.' && !dot) {
                dot = true;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        // At least one digit is needed beside the point: "." gives false, while ".5" and "5." give
        // true.
        return t.length() > (dot ? 1 : 0);
    }

    /**
     * The Java pattern of a CFML date mask. Letters are read without regard to case: d, dd (day),
     * ddd, dddd (weekday), m, mm, mmm, mmmm (month), yy, yyyy (year), gg (era). Text in quotes and
     * other characters are kept as they are.
     */
    protected static String toJavaDatePattern(String mask) {
        StringBuilder p = new StringBuilder();
        int i = 0;
        while (i < mask.length()) {
            char c = mask.charAt(i);
            if (c == '\'' || c == '"') {
                int end = mask.indexOf(c, i + 1);
                // An unclosed quote runs to the end of the mask; i then passes the length and the
                // loop ends.
                if (end < 0) end = mask.length();
                p.append('\'').append(mask, i + 1, end).append('\'');
                i = end + 1;
                continue;
            }
            char l = Character.toLowerCase(c);
            int n = run(mask, i, l);
            if (l == 'd') {
                // d and dd stay day of month; ddd gives the short weekday EEE and four or more d
                // the full weekday EEEE, so "dddd, mmmm d, yyyy" becomes "EEEE, MMMM d, yyyy".
                p.append(n <= 2 ? repeat('d', n) : n == 3 ? "EEE" : "EEEE");
            } else if (l == 'm') {
                // Month runs are capped at four, so "mmmmm" still gives "MMMM".
                p.append(repeat('M', Math.min(n, 4)));
            } else if (l == 'y') {
                // A run of one or two y gives "yy" and three or more give "yyyy"; "yyy" thus means
                // the four-digit year.
                p.append(n <= 2 ? "yy" : "yyyy");
            } else if (l == 'g') {
                p.append('G');
            } else if (Character.isLetter(c)) {
                p.append('\'').append(mask, i, i + n).append('\'');
            } else {
                p.append(mask, i, i + n);
            }
            i += n;
        }
        return p.toString();
    }

    /**
     * The Java pattern of a CFML time mask: h, hh (hour 1-12), H, HH (hour 0-23), m, mm (minute),
     * s, ss (second), l (milliseconds), t (A or P), tt (AM or PM). Text in quotes and other
     * characters are kept as they are.
     */
    protected static String toJavaTimePattern(String mask) {
        StringBuilder p = new StringBuilder();
        int i = 0;
        while (i < mask.length()) {
            char c = mask.charAt(i);
            if (c == '\'' || c == '"') {
                int end = mask.indexOf(c, i + 1);
                if (end < 0) end = mask.length();
                p.append('\'').append(mask, i + 1, end).append('\'');
                i = end + 1;
                continue;
            }
            // Here the run is counted on the character as written, so run keeps h apart from H and
            // each keeps its own meaning.
            int n = run(mask, i, c);
            char l = Character.toLowerCase(c);
            if (c == 'h' || c == 'H') {
                // Hour letters keep their case, capped at two: "hhh" gives "hh", and "H" stays
                // "H".
                p.append(repeat(c, Math.min(n, 2)));
            } else if (l == 'm') {
                // Minutes are read in either case but written as Java's lowercase m, since Java's
                // M is the month.
                p.append(repeat('m', Math.min(n, 2)));
            } else if (l == 's') {
                p.append(repeat('s', Math.min(n, 2)));
            } else if (l == 'l') {
                p.append("SSS");
            } else if (l == 't') {
                // t and tt both give one a, the AM/PM marker, so "hh:mm tt" becomes "hh:mm a".
                p.append('a');
            } else if (Character.isLetter(c)) {
                p.append('\'').append(mask, i, i + n).append('\'');
            } else {
                p.append(mask, i, i + n);
            }
            i += n;
        }
        return p.toString();
    }

    /**
     * Returns the length of the run that starts at i, which is always at least 1. Letters match
     * without regard to case except h, which must match exactly, so "hH" counts as two runs of
     * one.
     */
    private static int run(String s, int i, char c) {
        int n = 1;
        while (i + n < s.length() && Character.toLowerCase(s.charAt(i + n)) == Character.toLowerCase(c)
                && (Character.toLowerCase(c) != 'h' || s.charAt(i + n) == c)) {
            n++;
        }
        return n;
    }

    private static String repeat(char c, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(c);
        return b.toString();
    }

    /** Text that this locale cannot read as a date or time. */
    public static class InvalidDateTimeException extends ExpressionException {
        public String value;
        public String locale;

        public InvalidDateTimeException(String value, String locale) {
            this.value = value;
            this.locale = locale;
        }
    }

    /** A time zone name that is blank or names no zone. */
    public static class InvalidTimezoneException extends ExpressionException {
        public String timezone;

        public InvalidTimezoneException(String timezone) {
            this.timezone = timezone;
        }
    }
}
