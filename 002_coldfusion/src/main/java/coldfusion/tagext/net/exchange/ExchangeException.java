/*
 * Gives Exchange operation failures a type of their own, built on ApplicationException, with no
 * state.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.runtime.ApplicationException;

/** Base of the errors an Exchange server operation raises (connection, login, mail, attachments). */
public class ExchangeException extends ApplicationException {
    public ExchangeException() {
    }
}
