/*
 * Starts sizeOf at depth 0, so the same size rules and depth limit apply as for tracked values.
 */
package coldfusion.monitor.memory;

/** Estimates the bytes a value holds, nested values included (a few levels deep). */
public class MemoryCalculator {
    public static long calculateMemory(Object value) {
        return MemoryTrackerProxy.sizeOf(value, 0);
    }
}
