/*
 * Carries, in a public field, the value that could not be formatted as a time.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A value that cannot be formatted as a time. */
public class CFLocaleTimeFormatException extends ExpressionException {
    public String value;

    public CFLocaleTimeFormatException(String value) {
        this.value = value;
    }
}
