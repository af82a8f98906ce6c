/*
 * A java.security.Policy whose refresh empties the class cache handed to setClassCache, locking
 * the cache while it clears; before a cache is set, refresh does nothing.
 */
package coldfusion.security;

import coldfusion.util.SoftCache;

import java.security.Policy;

/**
 * The sandbox security policy. Classes cached under the old permissions (the pooled component
 * skeletons, handed in through setClassCache) are dropped when the policy is refreshed.
 */
public class BasicPolicy extends Policy {

    /**
     * Volatile so a refresh on another thread sees the cache set last.
     */
    private volatile SoftCache classCache;

    public void setClassCache(SoftCache classCache) {
        this.classCache = classCache;
    }

    @Override
    public void refresh() {
        SoftCache cache = classCache;
        if (cache != null) {
            synchronized (cache) {
                cache.clear();
            }
        }
    }
}
