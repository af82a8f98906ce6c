/*
 * Wraps either an object or a class for CFML code. getClazz answers from whichever was given: a
 * class that was set wins, and otherwise the object's runtime class.
 */
package coldfusion.runtime.java;

/**
 * A Java object handed to CFML code; the object it stands for is getObject(), its class getClazz().
 */
public class JavaProxy {
    protected Object object;
    protected Class clazz;

    public JavaProxy(Object object) {
        this.object = object;
    }

    /** A proxy for a class whose instance is not made yet. */
    public JavaProxy(Class clazz) {
        // The object stays null, so getObject returns null for such a proxy.
        this.clazz = clazz;
    }

    public Class getClazz() {
        return clazz != null ? clazz : object.getClass();
    }

    public Object getObject() {
        return object;
    }
}
