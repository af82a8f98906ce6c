/*
 * Holds the offending key in a public field that only the constructor sets.
 */
package coldfusion.runtime;

/** StructSort needs simple values; the value under this key is not one. */
public class StructSortValueNotSimpleException extends ExpressionException {
    public String key;

    public StructSortValueNotSimpleException(String key) {
        this.key = key;
    }
}
