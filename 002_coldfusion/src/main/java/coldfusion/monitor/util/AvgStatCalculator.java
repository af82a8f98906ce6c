/*
 * Takes values one at a time. Every method locks the instance, so concurrent requests can update
 * it while getAvgStat returns a consistent snapshot.
 */
package coldfusion.monitor.util;

/**
 * Keeps the minimum, maximum, running average and last of the values it is given, such as the
 * response times of a page.
 */
public class AvgStatCalculator {
    private double min;
    private double max;
    private double sum;
    private double last;
    private long count;

    public synchronized void updateData(double value) {
        // The first value after creation or reset sets both bounds, so a leftover 0 never becomes
        // the minimum of positive values.
        if (count == 0 || value < min) {
            min = value;
        }
        if (count == 0 || value > max) {
            max = value;
        }
        sum += value;
        last = value;
        count++;
    }

    public synchronized double getAvg() {
        // Example: 100, 200 and 600 give 300; an empty series gives 0.0 instead of NaN.
        return count == 0 ? 0.0 : sum / count;
    }

    public synchronized double getLastData() {
        return last;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized double getMin() {
        return min;
    }

    public synchronized double getMax() {
        return max;
    }

    public synchronized AvgStat getAvgStat() {
        return new AvgStat(min, max, getAvg(), count);
    }

    public synchronized void reset() {
        min = max = sum = last = 0;
        count = 0;
    }
}
