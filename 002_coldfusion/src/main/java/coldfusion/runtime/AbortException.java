/*
 * It is unchecked, so it passes through methods that declare no exceptions; its message is always
 * "cfabort".
 */
package coldfusion.runtime;

/** Thrown by cfabort and tags that end the request: the page stops without an error. */
public class AbortException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AbortException() {
        super("cfabort");
    }
}
