/*
 * An application exception for Exchange Web Services failures; both constructors store the given
 * text as the message, and one also keeps the cause.
 */
package coldfusion.exchange.webservice;

import coldfusion.runtime.ApplicationException;

/**
 * A failed Exchange Web Services call, with the localized text of what was being done.
 */
public class EWSException extends ApplicationException {

    public EWSException(String message) {
        this.message = message;
    }

    public EWSException(String message, Throwable cause) {
        super(cause);
        this.message = message;
    }
}
