package coldfusion.runtime;

/** An array can only be resized to a positive size. */
public class ArrayResizeException extends ExpressionException {
}
