/*
 * Keeps the rejected format mask in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A date format mask that cannot be used. */
public class IllegalDateFormatException extends ExpressionException {
    public String format;

    public IllegalDateFormatException(String format) {
        this.format = format;
    }
}
