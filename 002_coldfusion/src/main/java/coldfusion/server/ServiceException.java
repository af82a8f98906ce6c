/*
 * Checked exception, so callers of the lifecycle methods must handle or declare it.
 */
package coldfusion.server;

/**
 * A service failed to start, stop or load its configuration; carries the cause.
 */
public class ServiceException extends Exception {
    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message) {
        super(message);
    }
}
