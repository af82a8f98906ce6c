/*
 * Adds locking on this object to put and remove, plus snapshot enumerations, on top of
 * CaseInsensitiveMap; get and the other inherited methods take no lock here.
 */
package coldfusion.util;

/**
 * The case-insensitive map that structs and service configuration maps are built on.
 */
public class FastHashtable extends CaseInsensitiveMap<Object> {
    private static final long serialVersionUID = 1L;

    /** The memory tracker of the struct built on this map, when memory tracking is on. */
    protected transient coldfusion.monitor.memory.MemoryTrackerProxy mtProxy;

    public FastHashtable() {
    }

    public FastHashtable(int capacity) {
        super(capacity);
    }

    /** Synchronized like Struct's get, so threads writing one struct lose no entry. */
    public synchronized Object put(Object key, Object value) {
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        return super.remove(key);
    }

    /**
     * The keys as they are now; the map may change while they are read.
     */
    public synchronized java.util.Enumeration keys() {
        // The keys are copied into a list while the lock is held, so no put or remove through this
        // map can interleave with the copy; later changes do not appear in it.
        return java.util.Collections.enumeration(new java.util.ArrayList<Object>(keySet()));
    }

    /**
     * The values as they are now; the map may change while they are read.
     */
    public synchronized java.util.Enumeration elements() {
        return java.util.Collections.enumeration(new java.util.ArrayList<Object>(values()));
    }
}
