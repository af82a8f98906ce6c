package coldfusion.runtime;

/** The function works on one-dimensional arrays only. */
public class ArrayNotOneDimensionException extends ExpressionException {
}
