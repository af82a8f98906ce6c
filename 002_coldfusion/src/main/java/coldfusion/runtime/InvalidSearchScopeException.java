/*
 * Keeps the rejected search scope text in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A search scope other than one or all. */
public class InvalidSearchScopeException extends ExpressionException {
    public String scope;

    public InvalidSearchScopeException(String scope) {
        this.scope = scope;
    }
}
