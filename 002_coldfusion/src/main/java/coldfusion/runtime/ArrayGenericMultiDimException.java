package coldfusion.runtime;

/** A value added to a multi-dimensional array must be an array one dimension lower. */
public class ArrayGenericMultiDimException extends ExpressionException {
}
