/*
 * Keeps the reason as text in a public field, either given directly or taken from a cause.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.ExpressionException;

/** A value that cannot be written as or read from XML; the cause says why. */
public class SerializationException extends ExpressionException {
    public String reason;

    public SerializationException(String reason) {
        this.reason = reason;
    }

    public SerializationException(Throwable cause) {
        super(cause);
        // A cause without a message gives the reason "null".
        this.reason = String.valueOf(cause.getMessage());
    }
}
