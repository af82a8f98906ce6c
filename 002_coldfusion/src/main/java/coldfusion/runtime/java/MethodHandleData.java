/*
 * An immutable record of one member-function target: the handle to invoke, whether it is invoked
 * without a page instance, and the name that CFML code calls it by. Nothing is checked when it is
 * built.
 */
package coldfusion.runtime.java;

import java.lang.invoke.MethodHandle;

/**
 * One CFPage method made callable as a member function (for example s.len()): its handle,
 * whether it is static (else the page is the first argument) and the member function's name.
 */
public class MethodHandleData {

    private final MethodHandle methodHandle;
    /**
     * When false, the handle's first parameter is the page, so the member call's arguments come
     * after it.
     */
    private final boolean isStatic;
    private final String methodName;

    public MethodHandleData(MethodHandle methodHandle, boolean isStatic, String methodName) {
        this.methodHandle = methodHandle;
        this.isStatic = isStatic;
        this.methodName = methodName;
    }

    public MethodHandle getMethodHandle() {
        return methodHandle;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public String getMethodName() {
        return methodName;
    }
}
