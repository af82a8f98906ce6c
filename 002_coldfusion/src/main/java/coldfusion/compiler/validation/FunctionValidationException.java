/*
 * Base of the function-call findings. Each subclass fills functionName in its constructor, and
 * every finding reports it as the feature name under the fixed category Function.
 */
package coldfusion.compiler.validation;

/**
 * A call of a built-in function that the check finds wrong.
 */
public abstract class FunctionValidationException extends CFMLValidationException {
    public String functionName;

    public String getFeatureName() {
        return functionName;
    }

    public String getCategory() {
        return "Function";
    }
}
