/*
 * Formats and parses money amounts with the JDK's locale-aware NumberFormat and Currency, through
 * one shared instance that holds no state. Formatting chooses a format by type. Parsing goes
 * through parse, which tries the locale's currency format and then its plain number format, each
 * on the text as given and with the ISO code removed, and accepts only a parse that consumes the
 * whole text.
 */
package coldfusion.runtime;

import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.Locale;

/**
 * Currency formatting and parsing for LSCurrencyFormat, LSParseCurrency, LSIsCurrency and their
 * euro variants. A format type is "local" (the locale's symbol), "international" (the ISO code)
 * or "none" (the number only).
 */
public class LSCurrencyFunctions {

    private static final LSCurrencyFunctions instance = new LSCurrencyFunctions();

    public static LSCurrencyFunctions getCurrencyFuncInstance() {
        return instance;
    }

    /**
     * type is trimmed and lower-cased, null meaning local; for Locale.US and 1234.5, international
     * gives "USD 1,234.50" and none gives "1,234.50", while any other type fails as argument 2.
     */
    public String LSCurrencyFormat(Locale locale, double num, String type) {
        String t = type == null ? "local" : type.trim().toLowerCase(Locale.ROOT);
        NumberFormat plain = plainFormat(locale);
        switch (t) {
            case "local":
                return NumberFormat.getCurrencyInstance(locale).format(num);
            case "international":
                return code(locale) + " " + plain.format(num);
            case "none":
                return plain.format(num);
            default:
                throw new InvalidFunctionArgException("LSCurrencyFormat", 2, type, "local, international or none");
        }
    }

    /** The amount written in currency as a plain number string. */
    public String LSParseCurrency(Locale locale, String currency) {
        Number n = parse(locale, currency);
        if (n == null) throw new CFLocaleCurrencyFormatException(currency);
        // Building the BigDecimal from the parsed text keeps the digits exact; trailing zeros are
        // stripped, so 12.50 gives "12.5", and toPlainString turns the stripped 1E+2 of 100 back
        // into "100".
        return new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
    }

    public boolean IsCurrency(Locale locale, String currency) {
        return parse(locale, currency) != null;
    }

    /** The locale named by "language_country" when that country pays in euro, else null. */
    public Locale isEuroZoneCountry(String locString) {
        // Splits at the first underscore only: "de_DE" gives language de and country DE, whose
        // currency is EUR; "en", with no country, gives null.
        String[] p = locString.split("_", 2);
        if (p.length < 2 || p[1].length() == 0) return null;
        Locale l = new Locale(p[0], p[1]);
        try {
            return "EUR".equals(Currency.getInstance(l).getCurrencyCode()) ? l : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Grouping follows the locale and exactly two decimals always show, so 5 prints as 5.00 in
     * Locale.US.
     */
    private static NumberFormat plainFormat(Locale locale) {
        NumberFormat f = NumberFormat.getNumberInstance(locale);
        f.setMinimumFractionDigits(2);
        f.setMaximumFractionDigits(2);
        return f;
    }

    private static String code(Locale locale) {
        try {
            return Currency.getInstance(locale).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            // A locale whose country has no currency gets a fixed fallback code instead of an
            // exception.
            return "XXX";
        }
    }

    /** Reads text with the locale's symbol, with its ISO code or as a bare number; null when none fits. */
    private static Number parse(Locale locale, String text) {
        // Non-breaking spaces become plain spaces, but only in the code-stripped candidate.
        String s = text.trim().replace('\u00a0', ' ');
        String c = code(locale);
        if (s.startsWith(c)) s = s.substring(c.length()).trim();
        else if (s.endsWith(c)) s = s.substring(0, s.length() - c.length()).trim();
        NumberFormat[] formats = {NumberFormat.getCurrencyInstance(locale), NumberFormat.getNumberInstance(locale)};
        for (NumberFormat f : formats) {
            // BigDecimal results keep the digits exactly as written instead of rounding through
            // double.
            if (f instanceof DecimalFormat) ((DecimalFormat) f).setParseBigDecimal(true);
            for (String candidate : new String[]{text.trim(), s}) {
                ParsePosition pos = new ParsePosition(0);
                Number n = f.parse(candidate, pos);
                // A parse that stops early is rejected, so "12.50abc" is not currency.
                if (n != null && pos.getIndex() == candidate.length()) return n;
            }
        }
        return null;
    }
}
