/*
 * Copies a value graph by recursion through duplicate. That method returns immutable values and
 * already-copied originals at once, and lets a type with its own public duplicate(IdentityHashMap)
 * copy itself. Otherwise it chooses by type: dates, runtime arrays, lists, maps, Java arrays, then
 * cloneable objects. Each container copy goes into the shared map before its elements are copied.
 */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deep copy of CFML values (Duplicate). Simple values are shared, since they cannot change.
 * refCache maps every original copied in one run to its copy, so shared references stay shared
 * in the copy and cycles end; null starts a new run.
 */
public final class ObjectDuplicator {
    private ObjectDuplicator() {
    }

    public static Object duplicate(Object obj, IdentityHashMap refCache) throws IllegalAccessException {
        if (obj == null || isImmutable(obj)) {
            return obj;
        }
        if (refCache == null) {
            refCache = new IdentityHashMap();
        }
        // Lookup is by identity: the same map reached twice returns its one copy, while two equal
        // but distinct maps get two copies.
        Object done = refCache.get(obj);
        if (done != null) {
            return done;
        }
        // Structs, queries and config maps know how to copy themselves.
        Method own = duplicateMethod(obj.getClass());
        if (own != null) {
            try {
                // The method gets the same refCache, so the objects it reaches keep sharing copies
                // with the rest of this run.
                return own.invoke(obj, refCache);
            } catch (InvocationTargetException e) {
                // Rethrows what the method itself threw; a checked cause other than
                // IllegalAccessException is wrapped in IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof IllegalAccessException) throw (IllegalAccessException) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new IllegalStateException(cause);
            }
        }
        if (obj instanceof Date) {
            // clone keeps the runtime class, so the copy of an OleDate is still an OleDate.
            Object copy = ((Date) obj).clone();
            refCache.put(obj, copy);
            return copy;
        }
        if (obj instanceof FastArray) {
            FastArray src = (FastArray) obj;
            FastArray dst = src instanceof Array ? new Array(src.getDimension()) : new FastArray(src.getDimension());
            // Registered before the elements are copied, so an element that leads back to this
            // array gets dst and the recursion ends.
            refCache.put(obj, dst);
            for (int i = 0; i < src.size(); i++) {
                dst.addElement(duplicate(src.get(i), refCache));
            }
            return dst;
        }
        if (obj instanceof List) {
            // Same class when it has a public no-argument constructor, else ArrayList; a list
            // holding itself becomes a copy holding the copy.
            List copy = (List) newInstance(obj.getClass(), ArrayList.class);
            refCache.put(obj, copy);
            for (Object o : (Collection) obj) {
                copy.add(duplicate(o, refCache));
            }
            return copy;
        }
        if (obj instanceof Map) {
            Map copy = (Map) newInstance(obj.getClass(), HashMap.class);
            refCache.put(obj, copy);
            for (Iterator i = ((Map) obj).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                // Keys are shared; only values are copied.
                copy.put(e.getKey(), duplicate(e.getValue(), refCache));
            }
            return copy;
        }
        if (obj instanceof Object[]) {
            Object[] src = (Object[]) obj;
            // Keeps the component type, so a String[] is copied into a String[].
            Object[] copy = (Object[]) java.lang.reflect.Array.newInstance(src.getClass().getComponentType(), src.length);
            refCache.put(obj, copy);
            for (int i = 0; i < src.length; i++) {
                copy[i] = duplicate(src[i], refCache);
            }
            return copy;
        }
        if (obj instanceof Cloneable) {
            try {
                Object copy = Cloner.clone((Cloneable) obj);
                refCache.put(obj, copy);
                return copy;
            } catch (CloneNotSupportedException e) {
                // An object that refuses to clone is shared, not copied, and it is not cached.
                return obj;
            }
        }
        return obj;
    }

    private static boolean isImmutable(Object obj) {
        return obj instanceof String || obj instanceof Number || obj instanceof Boolean
                || obj instanceof Character || obj instanceof Class || obj instanceof UDFMethod;
    }

    private static Method duplicateMethod(Class c) {
        try {
            // getMethod sees public methods only, inherited ones included; a duplicate with
            // another return type is ignored and duplicate goes on to its type checks.
            Method m = c.getMethod("duplicate", IdentityHashMap.class);
            return Map.class.isAssignableFrom(m.getReturnType()) || m.getReturnType() == Object.class ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object newInstance(Class c, Class fallback) throws IllegalAccessException {
        try {
            // The list that Arrays.asList returns has no public no-argument constructor, so its
            // copy is an ArrayList; if the fallback fails too, an IllegalAccessException is
            // thrown.
            return c.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            try {
                return fallback.getConstructor().newInstance();
            } catch (ReflectiveOperationException e2) {
                throw new IllegalAccessException(e2.toString());
            }
        }
    }
}
