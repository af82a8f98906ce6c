/*
 * Records the bad position and the array's size in public fields, both set by the constructor.
 */
package coldfusion.runtime;

/** A swap position lies past the end of the array. */
public class ArraySwapRangeException extends ExpressionException {
    public int position;
    public int size;

    public ArraySwapRangeException(int position, int size) {
        this.position = position;
        this.size = size;
    }
}
