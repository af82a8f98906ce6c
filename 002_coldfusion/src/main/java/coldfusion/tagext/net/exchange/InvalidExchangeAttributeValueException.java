/*
 * Marks a rejected attribute value given to an Exchange tag, as an ApplicationException subclass
 * with no fields.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.runtime.ApplicationException;

/** Base of the errors for a bad attribute value given to an Exchange tag. */
public class InvalidExchangeAttributeValueException extends ApplicationException {
    public InvalidExchangeAttributeValueException() {
    }
}
