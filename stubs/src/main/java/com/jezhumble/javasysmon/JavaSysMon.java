package com.jezhumble.javasysmon;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the JavaSysMon system monitor (not served by Maven Central), with only the members
 * that GetCpuUsage, GetSystemFreeMemory and GetSystemTotalMemory call. CPU times are read from
 * /proc/stat (null where there is none); memory from /proc/meminfo, else from the JVM's
 * operating-system bean.
 */
public class JavaSysMon {

    private static final Path STAT = Paths.get("/proc/stat");
    private static final Path MEMINFO = Paths.get("/proc/meminfo");
    /** The kernel counts CPU time in ticks of 1/100 s. */
    private static final long MILLIS_PER_TICK = 10;

    /** The times all CPUs spent so far, or null when the platform does not tell. */
    public CpuTimes cpuTimes() {
        try {
            for (String line : Files.readAllLines(STAT)) {
                if (!line.startsWith("cpu ")) continue;
                String[] f = line.trim().split("\\s+");
                long user = Long.parseLong(f[1]) + Long.parseLong(f[2]);
                long system = Long.parseLong(f[3]);
                long idle = Long.parseLong(f[4]);
                return new CpuTimes(user * MILLIS_PER_TICK, system * MILLIS_PER_TICK, idle * MILLIS_PER_TICK);
            }
        } catch (IOException | RuntimeException e) {
            // no /proc: the platform does not tell
        }
        return null;
    }

    /** Physical memory, or null when the platform does not tell. */
    public MemoryStats physical() {
        try {
            List<String> lines = Files.readAllLines(MEMINFO);
            long total = kilobytes(lines, "MemTotal:"), free = kilobytes(lines, "MemAvailable:");
            if (free < 0) free = kilobytes(lines, "MemFree:");
            if (total >= 0 && free >= 0) return new MemoryStats(free * 1024, total * 1024);
        } catch (IOException | RuntimeException e) {
            // fall back to the JVM's view below
        }
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
            return new MemoryStats(sun.getFreeMemorySize(), sun.getTotalMemorySize());
        }
        return null;
    }

    private static long kilobytes(List<String> lines, String key) {
        for (String l : lines) {
            if (l.startsWith(key)) return Long.parseLong(l.substring(key.length()).trim().split("\\s+")[0]);
        }
        return -1;
    }
}
