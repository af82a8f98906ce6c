/*
 * Copies a Cloneable value. Arrays are copied directly and other objects through a reflective call
 * to their public clone, with lookup failures turned into CloneNotSupportedException.
 */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the public clone() of a Cloneable value, which Object does not expose.
 */
public final class Cloner {
    private Cloner() {
    }

    public static Object clone(Cloneable o) throws CloneNotSupportedException {
        // The copy is shallow: a new array of the same component type and length, whose nested
        // elements are shared with the original.
        if (o.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(o);
            Object copy = java.lang.reflect.Array.newInstance(o.getClass().getComponentType(), length);
            System.arraycopy(o, 0, copy, 0, length);
            return copy;
        }
        try {
            // getMethod finds only public methods, so a class whose clone stays protected ends in
            // CloneNotSupportedException.
            Method clone = o.getClass().getMethod("clone");
            return clone.invoke(o);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new CloneNotSupportedException(o.getClass().getName());
        } catch (InvocationTargetException e) {
            // An unchecked cause or a CloneNotSupportedException thrown inside clone is rethrown
            // as is; any other checked cause is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof CloneNotSupportedException) throw (CloneNotSupportedException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }
}
