/*
 * Application error whose only data is the public reason string given to its constructor.
 */
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * A native library that a feature needs could not be loaded; carries the loader's message.
 */
public class LibMissingException extends ApplicationException {
    public String reason;

    public LibMissingException(String reason) {
        this.reason = reason;
    }
}
