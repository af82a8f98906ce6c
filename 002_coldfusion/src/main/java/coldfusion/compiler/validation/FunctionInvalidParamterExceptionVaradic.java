/*
 * Carries only the upper-cased function name, so findings about different calls of one function
 * look the same.
 */
package coldfusion.compiler.validation;

/**
 * Named arguments are not allowed for a built-in function.
 */
public class FunctionInvalidParamterExceptionVaradic extends FunctionValidationException {
    public FunctionInvalidParamterExceptionVaradic(String funcName) {
        functionName = funcName.toUpperCase();
    }
}
