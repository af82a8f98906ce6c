/*
 * Records the rejected index and the array's size in public fields, e.g. index 5 for size 3.
 */
package coldfusion.runtime;

/** An array index lies outside the array. */
public class InvalidArrayIndexException extends ExpressionException {
    public int index;
    public int size;

    public InvalidArrayIndexException(int index, int size) {
        this.index = index;
        this.size = size;
    }
}
