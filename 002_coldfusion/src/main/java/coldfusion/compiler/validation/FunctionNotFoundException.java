/*
 * Carries only the unknown function's name, which the constructor upper-cases.
 */
package coldfusion.compiler.validation;

/**
 * The function does not exist.
 */
public class FunctionNotFoundException extends FunctionValidationException {
    public FunctionNotFoundException(String funcName) {
        functionName = funcName.toUpperCase();
    }
}
