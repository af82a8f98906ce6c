/*
 * Signals that a function cannot work on a map, recording the function's name and the map's class.
 */
package coldfusion.runtime;

/** The function cannot work on a map of this class. */
public class UnsupportedStructFunctionException extends ApplicationException {
    public String functionName;
    public String className;

    public UnsupportedStructFunctionException(String functionName, String className) {
        this.functionName = functionName;
        this.className = className;
    }
}
