/*
 * Keeps the rejected struct sort type in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A struct sort type other than text or numeric. */
public class InvalidStructSortTypeException extends ExpressionException {
    public String type;

    public InvalidStructSortTypeException(String type) {
        this.type = type;
    }
}
