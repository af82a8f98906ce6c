/*
 * Carries the duplicate key in a public field that only the constructor sets.
 */
package coldfusion.runtime;

/** StructInsert without overwrite found the key already there. */
public class StructInsertException extends ExpressionException {
    public String key;

    public StructInsertException(String key) {
        this.key = key;
    }
}
