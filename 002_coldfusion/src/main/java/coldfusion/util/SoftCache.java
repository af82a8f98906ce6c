/*
 * Implements a memoizing cache whose subclasses supply fetchSerial. get serves values from a map
 * of soft references and calls fetchSerial under the instance lock on a miss. The hit and miss
 * counters are static, shared by every cache, and advance only while statistics are enabled.
 */
package coldfusion.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache whose values the garbage collector may drop when memory runs short. A miss, or a value
 * that was dropped, is filled by fetchSerial, one caller at a time.
 */
public abstract class SoftCache {

    private static volatile boolean statsEnabled;
    private static final java.util.concurrent.atomic.AtomicLong hits = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong misses = new java.util.concurrent.atomic.AtomicLong();

    private final Map<Object, SoftReference<Object>> map = new HashMap<Object, SoftReference<Object>>();

    /** Creates the value for a key that is not cached. */
    protected abstract Object fetchSerial(Object key);

    /**
     * The lock also covers fetchSerial, so concurrent gets on one cache wait for a slow fetch,
     * even for different keys.
     */
    public synchronized Object get(Object key) {
        SoftReference<Object> ref = map.get(key);
        Object value = ref == null ? null : ref.get();
        if (statsEnabled)
            (value != null ? hits : misses).incrementAndGet();
        if (value != null)
            return value;
        value = fetchSerial(key);
        // A null result removes any stale entry and is not cached, so the next get calls
        // fetchSerial again.
        if (value != null)
            map.put(key, new SoftReference<Object>(value));
        else
            map.remove(key);
        return value;
    }

    public synchronized void clear() {
        map.clear();
    }

    /** Set by the monitoring service while it collects statistics. */
    public static void setStatsEnabled(boolean enabled) {
        statsEnabled = enabled;
    }

    /** Lookups that found their value, counted while statistics are enabled. */
    public static long getHits() {
        return hits.get();
    }

    public static long getMisses() {
        return misses.get();
    }
}
