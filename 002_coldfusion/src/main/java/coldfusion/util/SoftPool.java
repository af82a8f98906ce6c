/*
 * Implements a last-in, first-out pool of soft references: checkIn pushes an object, and checkOut
 * pops the most recently returned object that is still alive.
 */
package coldfusion.util;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;

/**
 * A pool of reusable objects that the garbage collector may empty when memory runs short.
 */
public class SoftPool {

    private final ArrayDeque<SoftReference<Object>> pool = new ArrayDeque<SoftReference<Object>>();

    /** An object from the pool, or null when it is empty. */
    public synchronized Object checkOut() {
        // References cleared by the collector are dropped as they are popped, so the pool shrinks
        // as it is used.
        while (!pool.isEmpty()) {
            Object o = pool.pop().get();
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    public synchronized void checkIn(Object o) {
        // Null is never pooled, so a null from checkOut always means no object was available.
        if (o != null) {
            pool.push(new SoftReference<Object>(o));
        }
    }
}
