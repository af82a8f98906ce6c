package com.jezhumble.javasysmon;

/** Stand-in (see JavaSysMon): CPU time spent in user mode, system mode and idle, in milliseconds. */
public class CpuTimes {

    private final long userMillis;
    private final long systemMillis;
    private final long idleMillis;

    public CpuTimes(long userMillis, long systemMillis, long idleMillis) {
        this.userMillis = userMillis;
        this.systemMillis = systemMillis;
        this.idleMillis = idleMillis;
    }

    public long getUserMillis() {
        return userMillis;
    }

    public long getSystemMillis() {
        return systemMillis;
    }

    public long getIdleMillis() {
        return idleMillis;
    }

    private long getTotalMillis() {
        return userMillis + systemMillis + idleMillis;
    }

    /** The busy share (0 to 1) of the time between an earlier reading and this one. */
    public float getCpuUsage(CpuTimes previous) {
        long total = getTotalMillis() - previous.getTotalMillis();
        if (total <= 0) return 0f;
        long idle = idleMillis - previous.idleMillis;
        return (float) (total - idle) / total;
    }
}
