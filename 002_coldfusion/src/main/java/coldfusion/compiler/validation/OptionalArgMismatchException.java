/*
 * Carries the upper-cased function name and the allowed range, min to max, that a call's argument
 * count fell outside.
 */
package coldfusion.compiler.validation;

/**
 * A call of a built-in function with fewer or more arguments than it takes (min to max).
 */
public class OptionalArgMismatchException extends FunctionValidationException {
    public int min;
    public int max;

    /**
     * min and max are stored as given, and nothing checks that min is at most max.
     */
    public OptionalArgMismatchException(String funcName, int min, int max) {
        functionName = funcName.toUpperCase();
        this.min = min;
        this.max = max;
    }
}
