/*
 * Keeps the function name and the path it could not follow in public fields.
 */
package coldfusion.runtime;

/** A variable path that the function cannot follow. */
public class InvalidPathException extends ExpressionException {
    public String functionName;
    public String path;

    public InvalidPathException(String functionName, String path) {
        this.functionName = functionName;
        this.path = path;
    }
}
