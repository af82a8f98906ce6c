/*
 * Keeps a struct map sorted: a list holds entries in comparator order, and a hash index from Key
 * to entry serves lookups. put removes any old entry and inserts the new one by binary search.
 * remove, clear and the entry iterator update both structures so they always hold the same
 * entries.
 */
package coldfusion.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The map of a sorted struct: entries kept in the order a comparator gives, which compares
 * whole entries (key and value). Without a comparator the keys' text is compared without
 * regard to case. Keys are Keys; entries that compare equal keep the order they were put in.
 */
public class SortedStructMap extends AbstractMap<Key, Object> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The raw comparator is given Entry objects, so it can sort by value as well as by key.
     */
    private final Comparator comparator;
    private final Map<Key, Entry> index = new HashMap<>();
    private final List<Entry> entries = new ArrayList<>();

    public SortedStructMap() {
        this(null);
    }

    public SortedStructMap(Comparator comparator) {
        this.comparator = comparator;
    }

    public Comparator getComparator() {
        return comparator;
    }

    private int compare(Entry a, Entry b) {
        if (comparator != null) return comparator.compare(a, b);
        return a.getKey().getUCasedString().compareTo(b.getKey().getUCasedString());
    }

    private static Key toKey(Object key) {
        // A key that is not a Key is converted through String.valueOf, so get("name") finds the
        // key "NAME" and a null key looks up "null".
        return key instanceof Key ? (Key) key : Key.getInstance(String.valueOf(key));
    }

    public Object get(Object key) {
        Entry e = index.get(toKey(key));
        return e == null ? null : e.value;
    }

    public boolean containsKey(Object key) {
        return index.containsKey(toKey(key));
    }

    public Object put(Key key, Object value) {
        Entry e = index.get(key);
        Object old = null;
        if (e != null) {
            old = e.value;
            // A replaced entry is taken out of the list first, so it is placed again by its new
            // value. This removal, like the one in remove, scans the list.
            entries.remove(e);
        }
        e = new Entry(key, value);
        int lo = 0, hi = entries.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Using <= 0 moves past entries that compare equal, so the new entry lands after all
            // its ties. With [a, b] and a new entry equal to b, lo ends at 2.
            if (compare(entries.get(mid), e) <= 0) lo = mid + 1;
            else hi = mid;
        }
        entries.add(lo, e);
        index.put(key, e);
        return old;
    }

    public Object remove(Object key) {
        Entry e = index.remove(toKey(key));
        if (e == null) return null;
        entries.remove(e);
        return e.value;
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
        index.clear();
    }

    public Set<Map.Entry<Key, Object>> entrySet() {
        return new AbstractSet<Map.Entry<Key, Object>>() {
            public int size() {
                return entries.size();
            }

            public Iterator<Map.Entry<Key, Object>> iterator() {
                final Iterator<Entry> i = entries.iterator();
                return new Iterator<Map.Entry<Key, Object>>() {
                    private Entry last;

                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public Map.Entry<Key, Object> next() {
                        return last = i.next();
                    }

                    public void remove() {
                        i.remove();
                        // Removing through the iterator also drops the key from the index, keeping
                        // the two structures in step.
                        index.remove(last.key);
                    }
                };
            }
        };
    }

    /** A key and its value, as the comparator sees them. */
    public static class Entry implements Map.Entry<Key, Object>, Serializable {
        private static final long serialVersionUID = 1L;

        private final Key key;
        private Object value;

        Entry(Key key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Key getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(Object value) {
            Object old = this.value;
            this.value = value;
            return old;
        }
    }
}
