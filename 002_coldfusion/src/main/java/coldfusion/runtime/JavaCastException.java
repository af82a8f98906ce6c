/*
 * Keeps the rejected type name in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A type name that JavaCast does not know. */
public class JavaCastException extends ExpressionException {
    public String type;

    public JavaCastException(String type) {
        this.type = type;
    }
}
