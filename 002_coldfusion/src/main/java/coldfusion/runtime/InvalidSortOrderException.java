/*
 * Carries the rejected order string; ListSort throws it when the trimmed order is neither asc nor
 * desc.
 */
package coldfusion.runtime;

/** A sort order other than asc or desc. */
public class InvalidSortOrderException extends ExpressionException {
    public String order;

    public InvalidSortOrderException(String order) {
        this.order = order;
    }
}
