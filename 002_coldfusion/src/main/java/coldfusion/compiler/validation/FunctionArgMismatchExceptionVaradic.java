/*
 * Carries only the upper-cased function name, so the variadic rule itself is expressed by the type
 * alone.
 */
package coldfusion.compiler.validation;

/**
 * The function takes one or more arguments.
 */
public class FunctionArgMismatchExceptionVaradic extends FunctionValidationException {
    public FunctionArgMismatchExceptionVaradic(String funcName) {
        functionName = funcName.toUpperCase();
    }
}
