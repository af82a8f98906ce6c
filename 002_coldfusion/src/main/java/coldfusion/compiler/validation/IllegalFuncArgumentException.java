/*
 * Records the function name, the argument text that failed to convert, its position and the target
 * type.
 */
package coldfusion.compiler.validation;

/**
 * An argument of a built-in function that cannot be converted to the type the function takes.
 */
public class IllegalFuncArgumentException extends FunctionValidationException {
    public String value;
    public int index;
    public String type;

    public IllegalFuncArgumentException(String funcName, String value, int index, Class type) {
        functionName = funcName.toUpperCase();
        this.value = value;
        this.index = index;
        // Only the class name is kept, so type must not be null; a null Class fails here with a
        // NullPointerException.
        this.type = type.getName();
    }
}
