/*
 * Shared base type, so callers can catch every printing error at once.
 */
package coldfusion.print;

import coldfusion.runtime.ApplicationException;

/** Base of the errors raised while printing. */
public class CFPrintException extends ApplicationException {
    private static final long serialVersionUID = 1L;
}
