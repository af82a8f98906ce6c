/*
 * Adds a long threshold that subclasses read in compareThreshold; changing it does not re-rank the
 * entries already listed.
 */
package coldfusion.monitor.util;

/**
 * A ranked list whose entries must reach a threshold (such as a time in milliseconds or a size in
 * bytes) to be listed.
 */
public abstract class LongThresholdMonitorList extends MonitorList {
    protected long threshold;

    public synchronized long getThreshold() {
        return threshold;
    }

    public synchronized void setThreshold(long threshold) {
        this.threshold = threshold;
    }
}
