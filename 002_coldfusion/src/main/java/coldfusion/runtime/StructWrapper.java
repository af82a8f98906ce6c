/*
 * Carries a struct through Java serialization as a plain map plus a class name. readResolve then
 * turns the wrapper back into a live struct of that class by reflection. It also records the pair
 * in the struct's wrapper map.
 */
package coldfusion.runtime;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What a struct is written as by Java serialization: its serializable entries and its class.
 * Read back, it rebuilds a struct of that class. The struct is registered for this wrapper, so a
 * struct that still holds the wrapper (a reference back along a cycle) swaps it for the struct on
 * its first read.
 */
public class StructWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_STRUCT = "coldfusion.runtime.Struct";

    private Map map;
    private String structClassName;

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public String getStructClassName() {
        return structClassName;
    }

    public void setStructClassName(String structClassName) {
        this.structClassName = structClassName;
    }

    protected Object readResolve() throws ObjectStreamException {
        try {
            // A wrapper whose class name was never set rebuilds a coldfusion.runtime.Struct.
            Class c = Class.forName(structClassName != null ? structClassName : DEFAULT_STRUCT);
            // The struct class must offer a public constructor taking a StructWrapper; it receives
            // this wrapper, and with it the saved entries.
            Object struct = c.getConstructor(StructWrapper.class).newInstance(this);
            // The map is fetched from the new struct through a public getStructWrapperMap, and the
            // cast assumes it is a WeakHashMap.
            WeakHashMap wrappers = (WeakHashMap) c.getMethod("getStructWrapperMap").invoke(struct);
            // WeakHashMap is not thread-safe, so the put locks the map object; other code touching
            // it must lock the same object.
            synchronized (wrappers) {
                // Weak key: the entry lasts only while this wrapper is still reachable.
                wrappers.put(this, struct);
            }
            return struct;
        } catch (ReflectiveOperationException e) {
            InvalidObjectException ex = new InvalidObjectException(String.valueOf(structClassName));
            ex.initCause(e);
            throw ex;
        }
    }
}
