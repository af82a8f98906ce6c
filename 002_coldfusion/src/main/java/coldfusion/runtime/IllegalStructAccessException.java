/*
 * Keeps the missing key in a public field set by the constructor.
 */
package coldfusion.runtime;

/** The struct has no value under this key. */
public class IllegalStructAccessException extends ExpressionException {
    public String key;

    public IllegalStructAccessException(String key) {
        this.key = key;
    }
}
