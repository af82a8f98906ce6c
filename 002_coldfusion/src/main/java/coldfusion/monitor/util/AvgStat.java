/*
 * An immutable snapshot of a series' minimum, maximum, average and count, as
 * AvgStatCalculator.getAvgStat produces it.
 */
package coldfusion.monitor.util;

/**
 * The minimum, maximum and average of a series of values, and how many there were.
 */
public class AvgStat {
    private final double min;
    private final double max;
    private final double avg;
    private final long count;

    /**
     * All zeros, the same figures AvgStatCalculator reports for an empty series.
     */
    public AvgStat() {
        this(0, 0, 0, 0);
    }

    public AvgStat(double min, double max, double avg, long count) {
        this.min = min;
        this.max = max;
        this.avg = avg;
        this.count = count;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getAvg() {
        return avg;
    }

    public long getCount() {
        return count;
    }
}
