/*
 * Each implementer stores its own proxy. MemoryTrackerProxy.sizeOf walks valuesIterator up to its
 * depth limit, so only what the iterator yields is counted.
 */
package coldfusion.monitor.memory;

import java.util.Iterator;

/**
 * A CFML value (struct, array, scope) whose memory use can be followed by a MemoryTrackerProxy.
 */
public interface MemoryTrackable {
    /** The scope this value stands for, or -1 for a plain value. */
    int getScopeType();

    MemoryTrackerProxy getMemoryTrackerProxy();

    void setMemoryTrackerProxy(MemoryTrackerProxy mtp);

    /** The values held, so that a tracker can measure them. */
    Iterator valuesIterator();
}
