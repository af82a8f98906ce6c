/*
 * A static block fills one registry that maps lower-case type names to validators, each built by
 * add from a predicate. getExtendedValidator only reads that map, so the map is complete before
 * first use and never changes. Regex-based types come from matches, which compiles each pattern
 * once, ignores case and checks the trimmed text of simple values. getRegExValidator instead
 * builds a fresh validator per pattern that is case-sensitive and does not trim.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.Cast;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.QueryTable;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/**
 * The validators for the type names of IsValid and cfparam ("integer", "email", "creditcard"…)
 * and for a regular expression that the whole value must match.
 */
public final class CFTypeValidatorFactory {

    private static final Map<String, CFTypeValidator> validators = new HashMap<>();

    /**
     * Several names can share one predicate, as date and time do. A null value, a false result, or
     * any RuntimeException from the predicate or a cast all fail under the name that was looked
     * up.
     */
    private static void add(Predicate<Object> test, String... names) {
        for (String name : names) {
            validators.put(name, new CFTypeValidator() {
                public void validate(Object value) throws CFTypeValidationException {
                    boolean ok;
                    try {
                        ok = value != null && test.test(value);
                    } catch (RuntimeException e) {
                        ok = false;
                    }
                    if (!ok) throw new CFTypeValidationException(name, value);
                }
            });
        }
    }

    private static Predicate<Object> matches(String regex) {
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        return v -> isSimple(v) && p.matcher(Cast._String(v).trim()).matches();
    }

    /**
     * Simple means the scalar kinds the string type accepts; arrays, structs and queries are
     * excluded.
     */
    private static boolean isSimple(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date || v instanceof Character;
    }

    static {
        add(v -> true, "any");
        add(v -> v instanceof List || v instanceof Object[], "array");
        add(v -> v instanceof byte[], "binary");
        // Any value that Cast._boolean accepts passes; the exception it throws otherwise is the
        // failure.
        add(v -> {
            Cast._boolean(v);
            return true;
        }, "boolean");
        add(v -> {
            // Spaces and dashes are removed first; the remaining 13 to 19 digits must then also
            // pass the Luhn check.
            String d = Cast._String(v).replaceAll("[ -]", "");
            return d.matches("\\d{13,19}") && luhn(d);
        }, "creditcard");
        add(v -> v instanceof Date || (isSimple(v) && Cast._Date(v) != null), "date", "time");
        // usdate puts the month first and eurodate the day first, each allowing /, . or - between
        // parts and a year of 2 to 4 digits.
        add(matches("(0?[1-9]|1[0-2])[/.-](0?[1-9]|[12]\\d|3[01])[/.-]\\d{2,4}"), "usdate");
        add(matches("(0?[1-9]|[12]\\d|3[01])[/.-](0?[1-9]|1[0-2])[/.-]\\d{2,4}"), "eurodate");
        add(matches("[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}"), "email");
        // Booleans are kept out even though they are simple, and NaN is rejected.
        add(v -> isSimple(v) && !(v instanceof Boolean) && !Double.isNaN(Cast._double(v)), "numeric", "float");
        add(v -> {
            // A failure from CFIntegerValidator is caught in add and reported under the name
            // integer.
            new CFIntegerValidator().validate(v);
            return true;
        }, "integer");
        add(matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), "guid");
        // uuid has four groups ending in a 16-digit group, unlike the five groups of guid.
        add(matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{16}"), "uuid");
        add(v -> v instanceof QueryTable, "query");
        add(CFTypeValidatorFactory::isSimple, "string");
        add(v -> v instanceof Map, "struct");
        add(v -> v instanceof UDFMethod, "function", "closure");
        add(matches("\\d{3}[- ]?\\d{2}[- ]?\\d{4}"), "ssn", "social_security_number");
        add(matches("(\\+?1[ .-]?)?\\(?[2-9]\\d{2}\\)?[ .-]?\\d{3}[ .-]?\\d{4}"), "telephone");
        add(matches("(https?|ftp|file|news|mailto):(//)?[^\\s/?#\\[\\]]+([/?#][^\\s]*)?"), "url");
        add(matches("(https?|ftp)://\\[[0-9a-f:.]+\\](:\\d+)?([/?#][^\\s]*)?"), "urlipv6");
        add(v -> CFVariableLexer.isValidVariableName(Cast._String(v)), "variablename");
        add(v -> v instanceof org.w3c.dom.Node || isXml(Cast._String(v)), "xml");
        add(matches("\\d{5}([- ]\\d{4})?"), "zipcode");
    }

    private CFTypeValidatorFactory() {
    }

    /** The validator of a type name, or null when there is none. */
    public static CFTypeValidator getExtendedValidator(String type) {
        // Lower-cased with the root locale, so Integer finds integer whatever the default locale;
        // an unknown name returns null.
        return validators.get(type.toLowerCase(Locale.ROOT));
    }

    /** A validator that passes a simple value that the whole regular expression matches. */
    public static CFTypeValidator getRegExValidator(String pattern) {
        Pattern p;
        try {
            // A pattern that does not compile fails at once, with the pattern itself as the value.
            p = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw new CFTypeValidationException("regex", pattern);
        }
        return new CFTypeValidator() {
            public void validate(Object value) throws CFTypeValidationException {
                if (!isSimple(value) || !p.matcher(Cast._String(value)).matches()) throw new CFTypeValidationException("regex", value);
            }
        };
    }

    /**
     * Doubles every second digit from the right and subtracts 9 from any two-digit result. For 18,
     * 8 + 2 = 10 is a multiple of 10 and passes; 19 gives 11 and fails.
     */
    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static boolean isXml(String s) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Documents with a DOCTYPE are refused and so fail. Any exception, including one from
            // setting the feature, counts as not XML.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.newDocumentBuilder().parse(new InputSource(new StringReader(s)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
