/*
 * Carries, in a public field, the locale name that matched no known locale.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

/** A locale name that names no locale the server knows. */
public class CFLocaleMgrException extends ExpressionException {
    public String locale;

    public CFLocaleMgrException(String locale) {
        this.locale = locale;
    }
}
