/*
 * Implemented by MemoryTrackerProxy, and read from session scopes' trackers by MemoryMonitor.
 */
package coldfusion.monitor.memory;

/** Something that can tell how many bytes a tracked value is estimated to hold. */
public interface MemoryTracker {
    long getEstimatedMemory();
}
