package com.jezhumble.javasysmon;

/** Stand-in (see JavaSysMon): free and total bytes of a kind of memory. */
public class MemoryStats {

    private final long freeBytes;
    private final long totalBytes;

    public MemoryStats(long freeBytes, long totalBytes) {
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
