/*
 * Keeps the last reported size and a running average. update copies newStat's size and feeds it to
 * the calculator. The size given to the constructor only becomes lastSize; it enters the average
 * only when that stat is itself passed to update.
 */
package coldfusion.monitor.memory;

import coldfusion.monitor.util.AvgStatCalculator;

/** The sizes seen for one named request variable, averaged over the requests that set it. */
public class VariableStat {
    private final String key;
    private final String type;
    private final AvgStatCalculator avgStatCalculator = new AvgStatCalculator();
    private long lastSize;

    public VariableStat(String key, String type, long size) {
        this.key = key;
        this.type = type;
        this.lastSize = size;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public AvgStatCalculator getAvgStatCalculator() {
        return avgStatCalculator;
    }

    /** Adds the size newStat carries to this entry's average. */
    public void update(VariableStat newStat) {
        // newStat's key and type play no part; the caller matches entries by key.
        lastSize = newStat.lastSize;
        avgStatCalculator.updateData(newStat.lastSize);
    }
}
