/*
 * Records the offending number and both inclusive bounds in public fields.
 */
package coldfusion.runtime;

/** A number outside the range low to high, both included. */
public class IllegalNumRangeException extends ExpressionException {
    public Number value;
    public int low;
    public int high;

    public IllegalNumRangeException(int value, int low, int high) {
        this.value = value;
        this.low = low;
        this.high = high;
    }

    /** A fractional number out of range, as the trigonometric functions report it. */
    public IllegalNumRangeException(double value, int low, int high) {
        this((int) value, low, high);
        // The call delegates with the truncated int, then replaces it with the double itself, so
        // 1.5 stays 1.5 rather than 1.
        this.value = value;
    }
}
