/*
 * Formats and parses dates, times and numbers for one locale, using java.text formatters made new
 * on each call, so no formatter state is shared between calls. A date mask is either a named
 * style, found by style, or a CFML mask that is turned into a SimpleDateFormat pattern.
 * ParseDateTime tries the locale's style combinations from most to least detailed, each through
 * the strict, whole-text parse helper. FormatNumber builds a DecimalFormat pattern from a CFML
 * number mask and adds the sign itself.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.UTCOleDateTime;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One CFML locale: dates, times and numbers written and read the way that locale writes them
 * (the LS… functions). Masks are CFML masks, or one of the named styles short, medium, long and
 * full.
 */
public class CFLocale extends CFLocaleBase {
    /**
     * Full comes first, so when the text could be read by several styles, the most detailed style
     * that reads all of it wins.
     */
    private static final int[] STYLES = {DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT};

    public CFLocale(Locale locale, String cfLocaleString) {
        super(locale, cfLocaleString);
    }

    public String FormatDate(Date date) {
        // With no mask, the date is written in the short style.
        return format(DateFormat.getDateInstance(DateFormat.SHORT, locale), date);
    }

    public String FormatDate(Date date, String mask) {
        // Named styles are checked first: " Long " is trimmed and lower-cased, giving
        // DateFormat.LONG. Any other mask goes through toJavaDatePattern.
        int style = style(mask);
        // FULL is 0, which is why the test is >= 0 rather than > 0.
        DateFormat f = style >= 0 ? DateFormat.getDateInstance(style, locale)
                : new SimpleDateFormat(toJavaDatePattern(mask), locale);
        return format(f, date);
    }

    public String FormatTime(Date date) {
        return format(DateFormat.getTimeInstance(DateFormat.SHORT, locale), date);
    }

    public String FormatTime(Date date, String mask) {
        int style = style(mask);
        DateFormat f = style >= 0 ? DateFormat.getTimeInstance(style, locale)
                : new SimpleDateFormat(toJavaTimePattern(mask), locale);
        // The pattern matches a t with no t on either side, in any case: "h:mm t" matches and
        // "h:mm tt" does not. A match makes the AM/PM marker a single letter, A or P. Here f is
        // always the SimpleDateFormat built above, because style < 0.
        if (style < 0 && mask.matches("(?i).*(?<!t)t(?!t).*")) { // t alone: A or P
            // getDateFormatSymbols returns a copy, so the changed symbols take effect only after
            // they are set back.
            java.text.DateFormatSymbols symbols = ((SimpleDateFormat) f).getDateFormatSymbols();
            symbols.setAmPmStrings(new String[] {"A", "P"});
            ((SimpleDateFormat) f).setDateFormatSymbols(symbols);
        }
        return format(f, date);
    }

    private static String format(DateFormat f, Date date) {
        // UTCOleDateTime values are written in UTC; other dates use the formatter's default time
        // zone.
        if (date instanceof UTCOleDateTime) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static int style(String mask) {
        // Locale.ENGLISH keeps the lower-casing from depending on the default locale, so "SHORT"
        // always becomes "short".
        String m = mask.trim().toLowerCase(Locale.ENGLISH);
        if (m.equals("short")) return DateFormat.SHORT;
        if (m.equals("medium")) return DateFormat.MEDIUM;
        if (m.equals("long")) return DateFormat.LONG;
        if (m.equals("full")) return DateFormat.FULL;
        return -1;
    }

    /**
     * Reads a date, a time or both in any of the locale's styles (full to short). English
     * locales also take the forms OleDateTime.parseCrazyDate reads.
     */
    public OleDateTime ParseDateTime(String date) {
        String s = date.trim();
        // The date and time styles are tried together in all 16 pairs before any style is tried
        // alone.
        for (int ds : STYLES) {
            for (int ts : STYLES) {
                Date d = parse(DateFormat.getDateTimeInstance(ds, ts, locale), s);
                if (d != null) return new OleDateTime(d);
            }
        }
        // the date and the time separated by a blank, as people write them
        for (int ds : STYLES) {
            for (int ts : STYLES) {
                DateFormat df = DateFormat.getDateInstance(ds, locale), tf = DateFormat.getTimeInstance(ts, locale);
                // Only SimpleDateFormat exposes a pattern, so other formatters are skipped for the
                // joined pattern.
                if (!(df instanceof SimpleDateFormat) || !(tf instanceof SimpleDateFormat)) continue;
                Date d = parse(new SimpleDateFormat(((SimpleDateFormat) df).toPattern() + " "
                        + ((SimpleDateFormat) tf).toPattern(), locale), s);
                if (d != null) return new OleDateTime(d);
            }
        }
        // A date alone, then a time alone, are tried only after every combined form has failed.
        for (int ds : STYLES) {
            Date d = parse(DateFormat.getDateInstance(ds, locale), s);
            if (d != null) return new OleDateTime(d);
        }
        for (int ts : STYLES) {
            Date d = parse(DateFormat.getTimeInstance(ts, locale), s);
            if (d != null) return new OleDateTime(d);
        }
        // This last attempt is made only for English locales, after all the locale's styles have
        // failed.
        if (locale.getLanguage().equals("en")) {
            Date d = OleDateTime.parseCrazyDate(s);
            if (d != null) return (OleDateTime) d;
        }
        // Every form failed; the exception names the input and the CFML locale.
        throw new InvalidDateTimeException(date, cfLocaleString);
    }

    /** Reads a date by a Java SimpleDateFormat pattern, in this locale. */
    public OleDateTime ParseDateTime(String date, String format) {
        Date d;
        try {
            // An invalid pattern makes the SimpleDateFormat constructor throw
            // IllegalArgumentException. It is treated like an unreadable date and ends in the same
            // InvalidDateTimeException.
            d = parse(new SimpleDateFormat(format, locale), date.trim());
        } catch (IllegalArgumentException e) {
            d = null;
        }
        if (d == null) throw new InvalidDateTimeException(date, cfLocaleString);
        return new OleDateTime(d);
    }

    /** Whether ParseDateTime reads the text. */
    public boolean IsDate(String date) {
        // Only InvalidDateTimeException means false; any other exception from the parse reaches
        // the caller.
        try {
            ParseDateTime(date);
            return true;
        } catch (InvalidDateTimeException e) {
            return false;
        }
    }

    /** The whole text must be read, or null. */
    private static Date parse(DateFormat f, String s) {
        // Strict parsing rejects fields out of range, such as month 13, instead of rolling them
        // over.
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        // parse with a ParsePosition returns null rather than throwing. For "1/2/20 abc", reading
        // stops before " abc", so the index is short of the length and null results.
        return d != null && pos.getIndex() == s.length() ? d : null;
    }

    /** A number written the locale's way ("1.234,5" in German). */
    public double ParseNumber(String number) {
        String s = number.trim();
        ParsePosition pos = new ParsePosition(0);
        // Under a German locale "1.234,5" reads as 1234.5. For "12abc" the parse stops at index 2,
        // not 5, so a NumberConversionException is thrown.
        Number n = NumberFormat.getInstance(locale).parse(s, pos);
        if (n == null || pos.getIndex() != s.length()) throw new Cast.NumberConversionException(number);
        return n.doubleValue();
    }

    /**
     * A number by a CFML number mask, with the locale's separators: 9 and _ stand for a digit
     * (shown after the decimal point), 0 for a digit shown as 0 when there is none, "," for the
     * grouping separator and "." for the decimal point; ( ) put a negative number in parentheses
     * and + or - show its sign. An empty mask gives the locale's plain format.
     */
    public String FormatNumber(double number, String mask) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        if (mask == null || mask.trim().length() == 0) {
            // An empty or blank mask gives the locale's default number format.
            return NumberFormat.getInstance(locale).format(number);
        }
        StringBuilder pattern = new StringBuilder();
        boolean afterPoint = false, grouping = false, parentheses = false, plus = false;
        int digitsBefore = 0;
        for (char c : mask.toCharArray()) {
            switch (c) {
                // A 9 or _ before the point is an optional digit (#); after the point it is a
                // fixed digit (0). For example, the mask "9,999.99" gives the pattern "####.00",
                // and with grouping 1234.5 is written "1,234.50" in English.
                case '9': case '_':
                    pattern.append(afterPoint ? '0' : '#');
                    if (!afterPoint) digitsBefore++;
                    break;
                case '0':
                    pattern.append('0');
                    if (!afterPoint) digitsBefore++;
                    break;
                case '.':
                    // Only the first point goes into the pattern; digits after a second point
                    // still count as decimals.
                    if (!afterPoint) pattern.append('.');
                    afterPoint = true;
                    break;
                case ',':
                    // Commas never enter the pattern; they only switch grouping on, below.
                    grouping = true;
                    break;
                case '(': case ')':
                    parentheses = true;
                    break;
                case '+':
                    plus = true;
                    break;
                // These characters are dropped, and a negative number still gets its minus sign
                // from the code at the end.
                case '-': case 'L': case 'C': case '^':
                    break;
                default:
                    // Any other character is quoted as a literal, so "$" becomes "'$'".
                    pattern.append('\'').append(c).append('\'');
            }
        }
        // A mask with no integer digits, such as ".99", becomes "#.00".
        if (digitsBefore == 0) pattern.insert(0, '#');
        DecimalFormat f = new DecimalFormat(pattern.toString(), symbols);
        if (grouping) {
            f.setGroupingUsed(true);
            f.setGroupingSize(3);
        }
        // The pattern has no negative part, so the absolute value is formatted and the sign is
        // added by hand.
        String text = f.format(Math.abs(number));
        // -1234.5 with parentheses in the mask gives "(1,234.50)"; without them, the locale's
        // minus sign is put in front.
        if (number < 0) return parentheses ? "(" + text + ")" : symbols.getMinusSign() + text;
        // The plus sign is added only for numbers that are not negative, zero included.
        return plus ? "+" + text : text;
    }
}
