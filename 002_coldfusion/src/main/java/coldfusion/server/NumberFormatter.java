/*
 * Serves two roles. The instance format turns setting values into numbers for ConfigMap, and the
 * static methods implement CFML number display and checking. The mask formatter rounds the
 * absolute value half-up with BigDecimal. It then builds the integer digits, grouping and padding
 * from counts taken from the mask, and adds the sign, dollar sign or parentheses last.
 */
package coldfusion.server;

import coldfusion.runtime.Cast;
import coldfusion.runtime.InvalidFunctionArgException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Stores a setting as a Number: numbers are kept, numeric text becomes an Integer (a Long if it
 * is too large) or, with a fraction or exponent, a Double. Anything else is refused.
 * Its static members are NumberFormat, LSNumberFormat and LSIsNumeric.
 */
public class NumberFormatter implements Formatter {

    /** NumberFormat without a mask: rounded to a whole number, with thousands separators. */
    public static String format(Object value) {
        return format(value, Locale.US);
    }

    /** LSNumberFormat without a mask: rounded to a whole number, grouped as the locale groups. */
    public static String format(Object value, Locale locale) {
        String s = Cast._String(value).trim();
        // Empty or blank input counts as zero instead of being cast, so format("") gives "0".
        double d = s.length() == 0 ? 0 : Cast._double(value);
        // getIntegerInstance shows no fraction digits. HALF_UP makes 2.5 give "3", where the
        // default HALF_EVEN would give "2".
        NumberFormat f = NumberFormat.getIntegerInstance(locale);
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(d);
    }

    /** Whether the text is a number as the locale writes it, all of it. */
    public static boolean isNumeric(Object value, String locale) {
        String s = Cast._String(value).trim();
        if (s.length() == 0) return false;
        // A locale such as "en-US" or "en_US" is split into language and country, and any further
        // parts are ignored. Null or empty means the JVM default locale.
        String[] p = locale == null ? new String[0] : locale.trim().replace('-', '_').split("_");
        Locale l = p.length == 0 || p[0].length() == 0 ? Locale.getDefault() : p.length == 1 ? new Locale(p[0]) : new Locale(p[0], p[1]);
        ParsePosition pos = new ParsePosition(0);
        Number n = NumberFormat.getNumberInstance(l).parse(s, pos);
        // parse stops at the first character it cannot use, so the position check rejects trailing
        // text: "12abc" parses 12 but fails here.
        return n != null && pos.getIndex() == s.length();
    }

    /**
     * The number written by a CFML mask: "9" or "_" a digit or a space, "0" a digit or zero,
     * "." the decimal point (the digits after it give the decimals), "," thousands separators,
     * "$" a dollar sign, "+" / "-" the sign always / a space for positive numbers, "(" ")"
     * parentheses round negative numbers. Other characters are kept. An integer part longer than
     * the mask is written whole.
     */
    public static String format(double value, String mask) {
        // A null or empty mask falls back to the plain whole-number format.
        if (mask == null || mask.length() == 0) return format(Double.valueOf(value));
        int dot = mask.indexOf('.');
        String intMask = dot < 0 ? mask : mask.substring(0, dot);
        String fracMask = dot < 0 ? "" : mask.substring(dot + 1);
        int decimals = 0;
        for (char c : fracMask.toCharArray()) if (c == '9' || c == '_' || c == '0') decimals++;
        int places = 0, zeros = 0;
        // places counts the digit positions before the point, and zeros counts those that force a
        // digit. For "0099", places is 4 and zeros is 2.
        for (char c : intMask.toCharArray()) {
            if (c == '9' || c == '_') places++;
            else if (c == '0') {
                places++;
                zeros++;
            }
        }
        // Example: value -1234.567 with mask "9,999.99" gives decimals 2, places 4 and zeros 0,
        // and b is 1234.57.
        BigDecimal b = new BigDecimal(Math.abs(value)).setScale(decimals, RoundingMode.HALF_UP);
        String plain = b.toPlainString();
        String intDigits = decimals > 0 ? plain.substring(0, plain.indexOf('.')) : plain;
        String fracDigits = decimals > 0 ? plain.substring(plain.indexOf('.') + 1) : "";
        // A zero integer part is dropped when the mask has no integer positions, so mask ".99"
        // writes 0.5 as ".50".
        if (intDigits.equals("0") && places == 0) intDigits = "";
        while (intDigits.length() < zeros) intDigits = "0" + intDigits;
        if (mask.indexOf(',') >= 0) {
            StringBuilder g = new StringBuilder();
            for (int i = 0; i < intDigits.length(); i++) {
                // A comma goes before each digit whose count of remaining digits is a multiple of
                // three, so "1234" becomes "1,234".
                if (i > 0 && (intDigits.length() - i) % 3 == 0) g.append(',');
                g.append(intDigits.charAt(i));
            }
            intDigits = g.toString();
        }
        // width is the integer positions plus room for their separators. For "9,999" that is 4 + 1
        // = 5, so "1,234" needs no padding.
        int width = places + (mask.indexOf(',') >= 0 ? Math.max(0, (places - 1) / 3) : 0);
        StringBuilder pad = new StringBuilder();
        for (int i = intDigits.length(); i < width; i++) pad.append(' ');
        // A mask with a point but no digit positions after it still ends in a bare point.
        String num = intDigits + (decimals > 0 || dot >= 0 ? "." + fracDigits : "");
        // The rounded value is checked, so -0.004 with two decimals gets no minus sign.
        boolean negative = value < 0 && b.signum() != 0;
        String dollar = mask.indexOf('$') >= 0 ? "$" : "";
        // With parentheses, a positive number gets a space on each side so it lines up with
        // negative ones. Padding and the dollar sign stay outside.
        if (mask.indexOf('(') >= 0) return pad + dollar + (negative ? "(" + num + ")" : " " + num + " ");
        String sign = negative ? "-" : mask.indexOf('+') >= 0 ? "+" : mask.indexOf('-') >= 0 ? " " : "";
        // Padding comes before the sign, so short numbers are right-aligned. The example ends as
        // "-1,234.57".
        return pad + sign + dollar + num;
    }

    public Object format(Object value, Service service, String valuename) {
        if (value instanceof Number)
            return value;
        String s = String.valueOf(value).trim();
        try {
            // Whole-number text becomes an Integer when it fits, as "42" does, and a Long
            // otherwise, as "3000000000" does. The cast comparison tests whether it fits.
            long l = Long.parseLong(s);
            return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
        } catch (NumberFormatException e) {
            try {
                // Text that Long refuses is tried as a Double, such as "1.5", "1e3" or digits too
                // long for a long. Double.valueOf also accepts forms such as "NaN".
                return Double.valueOf(s);
            } catch (NumberFormatException e2) {
                throw new IllegalArgumentException(s);
            }
        }
    }
}
