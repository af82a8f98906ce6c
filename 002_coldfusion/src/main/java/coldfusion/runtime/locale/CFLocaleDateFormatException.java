/*
 * Carries, in a public field, the value that could not be formatted as a date.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A value that cannot be formatted as a date. */
public class CFLocaleDateFormatException extends ExpressionException {
    public String value;

    public CFLocaleDateFormatException(String value) {
        this.value = value;
    }
}
