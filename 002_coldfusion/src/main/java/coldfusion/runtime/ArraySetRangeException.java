/*
 * Holds the offending start and end positions in public fields set by the only constructor.
 */
package coldfusion.runtime;

/** ArraySet needs a start position of at least 1 and not past the end position. */
public class ArraySetRangeException extends ExpressionException {
    public int start;
    public int end;

    public ArraySetRangeException(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
