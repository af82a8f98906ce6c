/*
 * getType always returns the fixed type "Application", whatever the cause; the second constructor
 * hands its Throwable up to NeoException.
 */
package coldfusion.runtime;

/** An error of the application's own making (cfcatch type "Application"). */
public class ApplicationException extends NeoException {
    public ApplicationException() {
        super();
    }

    public ApplicationException(Throwable rootCause) {
        super(rootCause);
    }

    public String getType() {
        return "Application";
    }
}
