/*
 * Keeps the rejected struct type name in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A struct type other than those StructNew knows. */
public class InvalidStructTypeException extends ExpressionException {
    public String type;

    public InvalidStructTypeException(String type) {
        this.type = type;
    }
}
