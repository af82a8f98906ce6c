/*
 * Unchecked exception carrying a REST method failure when HTML is the negotiated response type.
 */
package coldfusion.rest.method.dispatch;

public class CFRestHTTPException extends RuntimeException {
    public CFRestHTTPException(Throwable cause) {
        super(cause);
    }
}
