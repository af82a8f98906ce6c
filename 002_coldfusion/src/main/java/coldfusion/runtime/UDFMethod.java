/*
 * Base of every compiled user-defined function: callers read its declared name and invoke it with
 * the owning instance, the name used at the call, the calling page and the argument array, while
 * each subclass carries the body.
 */
package coldfusion.runtime;

import java.io.Serializable;

/**
 * A user-defined CFML function. The compiler makes one subclass for each function of a page or
 * component; closures and the function arguments of ArraySort, StructEach… are such objects.
 */
public abstract class UDFMethod implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The function's name as declared. */
    public abstract String getName();

    /**
     * Runs the function. instance is the component or page the function belongs to, calledName
     * the name it was called by, parent the page that calls it and args the argument values.
     */
    public abstract Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable;
}
