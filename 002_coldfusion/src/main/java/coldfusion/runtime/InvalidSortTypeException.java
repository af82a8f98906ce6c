/*
 * Carries the rejected type string; ListSort throws it after trimming and lower-casing an unknown
 * type.
 */
package coldfusion.runtime;

/** A sort type other than text, textnocase or numeric. */
public class InvalidSortTypeException extends ExpressionException {
    public String type;

    public InvalidSortTypeException(String type) {
        this.type = type;
    }
}
