/*
 * Carries, in a public field, the text that could not be parsed as a currency amount.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** Text that cannot be read as a currency amount. */
public class CFLocaleParseCurrencyException extends ExpressionException {
    public String value;

    public CFLocaleParseCurrencyException(String value) {
        this.value = value;
    }
}
