/*
 * Keeps one pending exception per Java object in a static map, filled by push and emptied entry by
 * entry by pop.
 */
package coldfusion.runtime.java;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The exception that a method of a Java object threw when CFML called it, kept for
 * GetException(object) until it is read once. Objects are held weakly, so the cache does not
 * keep them alive.
 */
public final class ExceptionCache {

    /**
     * WeakHashMap matches keys by equals and hashCode, so two equal objects share one entry. The
     * synchronized wrapper lets threads push and pop at the same time.
     */
    private static final Map<Object, Throwable> cache = Collections.synchronizedMap(new WeakHashMap<>());

    private ExceptionCache() {
    }

    public static void push(Object target, Throwable thrown) {
        // A null target is ignored; a second push for the same object replaces the first
        // exception.
        if (target != null) cache.put(target, thrown);
    }

    /** The exception stored for target, removed from the cache, or null. */
    public static Object pop(Object target) {
        // Removing the entry makes the read one-time; a second pop for the same object returns
        // null.
        return cache.remove(target);
    }
}
