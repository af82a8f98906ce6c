package coldfusion.runtime;

/** A number outside the range low to high, both included. */
public class IllegalNumRangeException extends ExpressionException {
    public int value;
    public int low;
    public int high;

    public IllegalNumRangeException(int value, int low, int high) {
        this.value = value;
        this.low = low;
        this.high = high;
    }
}
