/*
 * A counter whose increment, read and reset all lock the instance, so concurrent requests lose no
 * counts.
 */
package coldfusion.monitor.util;

/**
 * Counts events, such as the errors or timeouts of a page.
 */
public class CountStatCalculator {
    private long count;

    public synchronized void incrementCount() {
        count++;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized void reset() {
        count = 0;
    }
}
