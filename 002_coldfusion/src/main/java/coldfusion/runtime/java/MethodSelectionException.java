/*
 * An ApplicationException that carries the name and candidate count of a failed overload choice,
 * in public fields that callers read directly.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ApplicationException;

/**
 * No method or constructor of the name takes the arguments (count 0), or several take them
 * equally well (count is how many).
 */
public class MethodSelectionException extends ApplicationException {
    public String methodName;
    /**
     * 0 means no candidate fit; 2 or more means the call was ambiguous.
     */
    public int count;

    public MethodSelectionException(String methodName, int count) {
        this.methodName = methodName;
        this.count = count;
    }
}
