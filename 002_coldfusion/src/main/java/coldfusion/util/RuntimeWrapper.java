/*
 * Wraps any throwable in an unchecked exception, and getRootCause peels away nested wrappers to
 * reach the throwable inside.
 */
package coldfusion.util;

/** Carries a checked throwable through code that may throw only runtime exceptions. */
public class RuntimeWrapper extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeWrapper(Throwable cause) {
        super(cause);
    }

    /** The innermost throwable, unwrapping nested RuntimeWrappers. */
    public Throwable getRootCause() {
        Throwable t = getCause();
        while (t instanceof RuntimeWrapper && t.getCause() != null) t = t.getCause();
        return t;
    }
}
