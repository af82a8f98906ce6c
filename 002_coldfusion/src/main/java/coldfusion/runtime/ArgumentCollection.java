/*
 * Stores arguments as two parallel lists, names and values, which every change keeps the same
 * length. A lookup tries the names first, ignoring case, then a 1-based position, so a named
 * argument is also reachable by its number. put replaces a found argument or appends a new one.
 */
package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The ARGUMENTS of a function call: values in call order, each under its name or, when passed
 * by position, under its 1-based position ("1", "2", …). Names match without regard to case.
 */
public class ArgumentCollection extends AbstractMap {
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /** names may be null, or hold null, for arguments passed by position. */
    public ArgumentCollection(Object[] names, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object name = names != null && i < names.length ? names[i] : null;
            // Unnamed argument i is given the name of its position, so two positional values are
            // named "1" and "2". Names beyond values.length are ignored.
            this.names.add(name != null ? name.toString() : String.valueOf(i + 1));
            this.values.add(values[i]);
        }
    }

    private int indexOf(Object key) {
        String name = String.valueOf(key);
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) return i;
        }
        // Example: with names a and b, key "2" matches no name, parses to 2 and gives index 1, the
        // value of b; key "3" is past the size and gives -1.
        try {
            int position = Integer.parseInt(name.trim());
            if (position >= 1 && position <= values.size()) return position - 1;
        } catch (NumberFormatException e) {
            // a name that is no position
        }
        return -1;
    }

    public int size() {
        return values.size();
    }

    public Object get(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    public Object put(Object key, Object value) {
        int i = indexOf(key);
        if (i >= 0) return values.set(i, value);
        names.add(String.valueOf(key));
        values.add(value);
        return null;
    }

    public Object remove(Object key) {
        int i = indexOf(key);
        if (i < 0) return null;
        // Removing shifts later arguments down one position but keeps their names. After removing
        // "1" of two positional arguments, the one left is still named "2" and is also position 1.
        names.remove(i);
        return values.remove(i);
    }

    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return values.size();
            }

            public Iterator iterator() {
                return new Iterator() {
                    private int next;

                    public boolean hasNext() {
                        return next < values.size();
                    }

                    public Object next() {
                        final int i = next++;
                        return new SimpleEntry(names.get(i), values.get(i)) {
                            // Writes into the values list as well as the entry, so a change made
                            // while iterating reaches the arguments.
                            public Object setValue(Object value) {
                                values.set(i, value);
                                return super.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        // Removes the entry last returned by next and steps back so the following
                        // one is not skipped. It must be preceded by a call to next.
                        next--;
                        names.remove(next);
                        values.remove(next);
                    }
                };
            }
        };
    }
}
