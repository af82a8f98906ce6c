/*
 * The estimate is a running total changed by callbacks and never remeasured. An add counts one
 * reference plus sizeOf the value, a remove subtracts the same amount, and a replace adds the size
 * difference. Every mutator is synchronized, so concurrent callers do not lose updates, and the
 * total is clamped at zero. Once disabled, adds and replaces are ignored.
 */
package coldfusion.monitor.memory;

import coldfusion.sql.imq.imqTable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps an estimate of the memory held by one tracked value. The tracked value reports each
 * element it gains, loses or replaces; nested tracked values are measured through their own
 * values.
 */
public class MemoryTrackerProxy implements MemoryTracker {
    /**
     * Fixed byte counts used by every estimate in sizeOf and the callbacks.
     */
    private static final int REFERENCE = 8;
    private static final int OBJECT_HEADER = 16;

    private long estimatedMemory;
    private boolean disabled;

    /** Gives a cached query result a tracker measured from its cells, if it has none running. */
    public static void checkEnabled(imqTable table) {
        MemoryTrackerProxy mtp = table.getMemoryTrackerProxy();
        // A disabled tracker is replaced rather than re-enabled, so the table restarts from a full
        // count of its column cells.
        if (mtp == null || mtp.disabled) {
            mtp = new MemoryTrackerProxy();
            String[] columns = table.getColumnNames();
            for (int c = 0; columns != null && c < columns.length; c++) {
                List column = table.getColumn(columns[c]);
                // Each cell in the column counts one reference plus its sizeOf.
                if (column != null) mtp.onAddCollection(column);
            }
            table.setMemoryTrackerProxy(mtp);
        }
    }

    /** Stops the tracking: the estimate drops to zero and later changes are not counted. */
    public synchronized void disable() {
        disabled = true;
        estimatedMemory = 0;
    }

    public MemoryTracker getBuiltInMemoryTracker() {
        return this;
    }

    public synchronized void onAddObject(Object o) {
        if (disabled) return;
        // Adding "abc" adds 8 + (16 + 24 + 6) = 54.
        estimatedMemory += REFERENCE + sizeOf(o, 0);
    }

    public synchronized void onAddCollection(Collection c) {
        if (disabled) return;
        for (Object o : c) {
            estimatedMemory += REFERENCE + sizeOf(o, 0);
        }
    }

    public synchronized void onRemoveObject(Object o) {
        // Clamped at zero, so removing a value that was never counted cannot drive the total
        // negative.
        estimatedMemory = Math.max(0, estimatedMemory - REFERENCE - sizeOf(o, 0));
    }

    public synchronized void onReplace(Object newVal, Object oldVal) {
        if (disabled) return;
        // No reference is counted, because the slot already held one; replacing "ab" with "abcd"
        // adds 48 - 44 = 4.
        estimatedMemory = Math.max(0, estimatedMemory + sizeOf(newVal, 0) - sizeOf(oldVal, 0));
    }

    public synchronized void resetMemory() {
        estimatedMemory = 0;
    }

    public synchronized long getEstimatedMemory() {
        return estimatedMemory;
    }

    /** A rough size in bytes; nesting is followed a few levels deep so cycles end. */
    static long sizeOf(Object o, int depth) {
        if (o == null) return 0;
        // "abc" gives 16 + 24 + 2 × 3 = 46.
        if (o instanceof String) return OBJECT_HEADER + 24 + 2L * ((String) o).length();
        if (o instanceof byte[]) return OBJECT_HEADER + ((byte[]) o).length;
        if (o instanceof char[]) return OBJECT_HEADER + 2L * ((char[]) o).length;
        // Containers are opened only at depths 0 to 3; a deeper one costs a flat 24, so cycles
        // end.
        if (depth < 4 && o instanceof MemoryTrackable) {
            long size = OBJECT_HEADER;
            for (Iterator i = ((MemoryTrackable) o).valuesIterator(); i.hasNext(); ) {
                size += REFERENCE + sizeOf(i.next(), depth + 1);
            }
            return size;
        }
        if (depth < 4 && o instanceof Map) {
            long size = OBJECT_HEADER;
            for (Object e : ((Map) o).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                // Each map entry counts two references plus the sizes of its key and its value.
                size += 2 * REFERENCE + sizeOf(entry.getKey(), depth + 1) + sizeOf(entry.getValue(), depth + 1);
            }
            return size;
        }
        if (depth < 4 && o instanceof Collection) {
            long size = OBJECT_HEADER;
            for (Object e : (Collection) o) size += REFERENCE + sizeOf(e, depth + 1);
            return size;
        }
        // Any other object, such as a number, a date or a container too deep to open, costs a flat
        // 24.
        return OBJECT_HEADER + REFERENCE;
    }
}
