/*
 * Unchecked counterpart of ServiceException, with cause, message and message-plus-cause
 * constructors; ParsingConfigFileException extends it.
 */
package coldfusion.server;

/**
 * Unchecked failure of a service, for calls that declare no checked exception.
 */
public class ServiceRuntimeException extends RuntimeException {
    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
