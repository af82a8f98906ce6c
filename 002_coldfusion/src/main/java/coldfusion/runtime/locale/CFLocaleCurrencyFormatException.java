/*
 * Carries, in a public field, the value that could not be formatted as a currency amount.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A value that cannot be formatted as a currency amount. */
public class CFLocaleCurrencyFormatException extends ExpressionException {
    public String value;

    public CFLocaleCurrencyFormatException(String value) {
        this.value = value;
    }
}
