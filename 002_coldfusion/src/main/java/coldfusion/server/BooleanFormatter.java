/*
 * Converts configuration values to Boolean for ConfigMap; numbers are compared with zero as
 * doubles.
 */
package coldfusion.server;

/**
 * Stores a setting as a Boolean: a Boolean, "true"/"false", "yes"/"no" or a number (non-zero is
 * true). Anything else is refused.
 */
public class BooleanFormatter implements Formatter {
    /**
     * Checks run in order: Boolean, Number, word, then numeric text. So "0.0" gives FALSE and " 2
     * " gives TRUE after trimming. A null value becomes the text "null" and is refused with
     * IllegalArgumentException.
     */
    public Object format(Object value, Service service, String valuename) {
        if (value instanceof Boolean)
            return value;
        if (value instanceof Number)
            return Boolean.valueOf(((Number) value).doubleValue() != 0);
        String s = String.valueOf(value).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
            return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
            return Boolean.FALSE;
        try {
            return Boolean.valueOf(Double.parseDouble(s) != 0);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(s);
        }
    }
}
