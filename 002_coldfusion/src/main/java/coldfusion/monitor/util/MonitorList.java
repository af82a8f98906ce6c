/*
 * Keeps the top list of the monitor. add removes any earlier occurrence of the entry and drops it
 * if it is under the threshold. Otherwise it walks from the top while compare says the entry ranks
 * lower, inserts it there if that position is within maxSize, and then trims. reload rebuilds the
 * list from the subclass's source. Every change happens under the instance lock.
 */
package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ranked "top" list of the server monitor, highest first, holding at most getMaxSize entries.
 * A subclass says how two entries rank (compare: true when toInsert ranks below fromList), which
 * entries are too small to be listed (compareThreshold), and where a reload finds all candidates
 * (getSourceData, null for none).
 */
public abstract class MonitorList {
    private static final int DEFAULT_MAX_SIZE = 20;

    private final List list = new ArrayList();
    private int maxSize = DEFAULT_MAX_SIZE;

    protected abstract boolean compare(Object toInsert, Object fromList);

    protected abstract boolean compareThreshold(Object toInsert);

    protected abstract Iterator getSourceData();

    /**
     * Puts the entry at its rank, moving it when it is already listed; an entry below the
     * threshold leaves the list.
     */
    public synchronized void add(Object o) {
        // Removing first lets a changed entry move instead of appearing twice, and makes an entry
        // that is now too small vanish.
        list.remove(o);
        if (compareThreshold(o)) {
            return;
        }
        int i = 0;
        try {
            // Linear scan: the entry goes before the first listed one it does not rank below.
            // Example: values [90, 70, 40], where compare means "smaller"; 50 passes 90 and 70,
            // stops at 40 and lands at index 2.
            while (i < list.size() && compare(o, list.get(i))) {
                i++;
            }
        } catch (AbortInsertException e) {
            // The entry was already removed above, so an aborted insert leaves it out of the list.
            return;
        }
        // An entry whose position is past the end of a full list is dropped; trim cuts the last
        // entry when the insert pushed the size over maxSize.
        if (i < maxSize) {
            list.add(i, o);
            trim();
        }
    }

    public synchronized void remove(Object o) {
        list.remove(o);
    }

    public synchronized void clear() {
        list.clear();
    }

    /** The entries, highest first. */
    public List getList() {
        return list;
    }

    public synchronized int getMaxSize() {
        return maxSize;
    }

    public synchronized void setMaxSize(int maxSize) {
        // Lowering the size trims at once; raising it brings back no dropped entries until a
        // reload.
        this.maxSize = maxSize;
        trim();
    }

    /**
     * Ranks the candidates of getSourceData anew; with keepEntries the listed entries stay and are
     * ranked again with them.
     */
    public synchronized void reload(boolean keepEntries) {
        Iterator source = getSourceData();
        if (source == null) {
            return;
        }
        // Kept entries are added again after the source ones; since add removes duplicates, an
        // entry found in both ends up listed once.
        List kept = keepEntries ? new ArrayList(list) : new ArrayList();
        list.clear();
        while (source.hasNext()) {
            add(source.next());
        }
        for (Iterator i = kept.iterator(); i.hasNext();) {
            add(i.next());
        }
    }

    private void trim() {
        // A negative maxSize acts as zero and empties the list.
        while (list.size() > Math.max(maxSize, 0)) {
            list.remove(list.size() - 1);
        }
    }

    /** Thrown by compare when the entry being inserted turns out to be gone: it is not listed. */
    public static class AbortInsertException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
