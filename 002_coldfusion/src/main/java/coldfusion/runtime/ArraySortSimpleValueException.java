/*
 * Stores the offending element's 1-based position in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A text sort needs simple values; the element at this 1-based position is not one. */
public class ArraySortSimpleValueException extends ExpressionException {
    public int index;

    public ArraySortSimpleValueException(int index) {
        this.index = index;
    }
}
