/*
 * Carries the upper-cased function name and a single argument count for a call whose count does
 * not match. The name is reported back as the feature name.
 */
package coldfusion.compiler.validation;

/**
 * A call of a built-in function with another number of arguments than the one it takes.
 */
public class FunctionArgMismatchException extends FunctionValidationException {
    public int count;

    public FunctionArgMismatchException(String funcName, int count) {
        functionName = funcName.toUpperCase();
        this.count = count;
    }
}
