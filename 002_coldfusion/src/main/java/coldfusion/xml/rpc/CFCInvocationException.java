/*
 * Checked exception whose single-argument form takes its message from the cause.
 */
package coldfusion.xml.rpc;

/**
 * A CFC called as a web service or REST resource failed; the message describes the error chain
 * and the cause is the error the component threw.
 */
public class CFCInvocationException extends Exception {

    public CFCInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CFCInvocationException(Throwable cause) {
        // The message is cause.toString(), so it includes the cause's class name; a null cause
        // gives a null message and no cause.
        super(cause == null ? null : cause.toString(), cause);
    }
}
