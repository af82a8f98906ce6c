/*
 * Keeps the rejected dimension count in a public field, set by the constructor.
 */
package coldfusion.runtime;

/** An array can only be created with 1 to 3 dimensions. */
public class ArrayConstructorDimensionException extends ExpressionException {
    public int dimension;

    public ArrayConstructorDimensionException(int dimension) {
        this.dimension = dimension;
    }
}
