/*
 * Signals a non-numeric element, keeping its position in the public index field.
 */
package coldfusion.runtime;

/** The element at this 1-based position is not a number. */
public class ValueNotNumericException extends ExpressionException {
    public int index;

    public ValueNotNumericException(int index) {
        this.index = index;
    }
}
