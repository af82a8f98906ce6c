/*
 * Signals that a function cannot change a list, recording the function's name and the list's class
 * in public fields.
 */
package coldfusion.runtime;

/** The function cannot change a list of this class (it is read-only or fixed-size). */
public class UnsupportedFunctionException extends ApplicationException {
    public String functionName;
    public String className;

    public UnsupportedFunctionException(String functionName, String className) {
        this.functionName = functionName;
        this.className = className;
    }
}
