/*
 * Keeps the rejected value, as text, in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A value that is neither a date nor a date part. */
public class IllegalDateArgumentException extends ExpressionException {
    public String value;

    public IllegalDateArgumentException(String value) {
        this.value = value;
    }
}
