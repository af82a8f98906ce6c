/*
 * Wraps the cause, as an application exception, when reading a record set field fails.
 */
package coldfusion.wddx;

import coldfusion.runtime.ApplicationException;

/**
 * A record set field could not be read.
 */
public class RecordSetException extends ApplicationException {
    public RecordSetException(Throwable cause) {
        super(cause);
    }
}
