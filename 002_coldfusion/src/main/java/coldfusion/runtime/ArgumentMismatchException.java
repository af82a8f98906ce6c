/*
 * Carries the function name and the expected and found descriptions in public fields, all filled
 * by its only constructor.
 */
package coldfusion.runtime;

/** A function found something other than what it expected while reading its argument. */
public class ArgumentMismatchException extends ExpressionException {
    public String functionName;
    public String expected;
    public String found;

    public ArgumentMismatchException(String functionName, String expected, String found) {
        this.functionName = functionName;
        this.expected = expected;
        this.found = found;
    }
}
