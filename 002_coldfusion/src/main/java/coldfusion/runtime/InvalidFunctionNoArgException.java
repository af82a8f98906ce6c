/*
 * Keeps the name of the function called without its needed argument in a public field.
 */
package coldfusion.runtime;

/** The function needs an argument and got none. */
public class InvalidFunctionNoArgException extends ExpressionException {
    public String functionName;

    public InvalidFunctionNoArgException(String functionName) {
        this.functionName = functionName;
    }
}
