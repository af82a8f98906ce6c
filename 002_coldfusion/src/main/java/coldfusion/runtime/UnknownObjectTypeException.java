/*
 * Signals an unknown object type, keeping the type in a public field.
 */
package coldfusion.runtime;

/** An object type that CreateObject does not know. */
public class UnknownObjectTypeException extends ExpressionException {
    public String type;

    public UnknownObjectTypeException(String type) {
        this.type = type;
    }
}
