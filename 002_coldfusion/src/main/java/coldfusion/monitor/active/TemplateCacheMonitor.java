/*
 * Reads SoftCache's running hit and miss counts and returns them, with the hit ratio, as a struct.
 */
package coldfusion.monitor.active;

import coldfusion.runtime.Struct;
import coldfusion.util.SoftCache;

import java.util.Map;

/** Hits and misses of the server's caches of compiled classes, counted while monitoring is on. */
public class TemplateCacheMonitor {
    public static Map getTemplateCacheStats() {
        Map map = new Struct();
        long hits = SoftCache.getHits();
        long misses = SoftCache.getMisses();
        map.put("HITS", Long.valueOf(hits));
        map.put("MISSES", Long.valueOf(misses));
        // The zero check gives 0.0 before any lookup instead of NaN; 30 hits and 10 misses give
        // 0.75.
        map.put("HITRATIO", Double.valueOf(hits + misses == 0 ? 0.0 : (double) hits / (hits + misses)));
        return map;
    }
}
