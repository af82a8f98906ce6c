/*
 * Accepts any value that Cast._double can read whose number is whole and within int range.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.Cast;

/** A whole number that fits a 32-bit integer. */
public class CFIntegerValidator extends CFTypeValidator {

    public void validate(Object value) throws CFTypeValidationException {
        double d;
        try {
            d = Cast._double(value);
        } catch (RuntimeException e) {
            throw new IntegerParseException(value);
        }
        // NaN fails because it never equals itself; 3.0 passes, while 3.5 and 2147483648 fail.
        if (d != Math.rint(d) || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw new IntegerParseException(value);
    }

    public static class IntegerParseException extends CFTypeValidationException {
        public IntegerParseException(Object value) {
            super("integer", value);
        }
    }
}
