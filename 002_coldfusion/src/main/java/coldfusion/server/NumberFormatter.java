package coldfusion.server;

/**
 * Stores a setting as a Number: numbers are kept, numeric text becomes an Integer (a Long if it
 * is too large) or, with a fraction or exponent, a Double. Anything else is refused.
 */
public class NumberFormatter implements Formatter {
    public Object format(Object value, Service service, String valuename) {
        if (value instanceof Number)
            return value;
        String s = String.valueOf(value).trim();
        try {
            long l = Long.parseLong(s);
            return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e2) {
                throw new IllegalArgumentException(s);
            }
        }
    }
}
