/*
 * Keeps the rejected sort order text in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A struct sort order other than asc or desc. */
public class InvalidOrderTypeException extends ExpressionException {
    public String order;

    public InvalidOrderTypeException(String order) {
        this.order = order;
    }
}
