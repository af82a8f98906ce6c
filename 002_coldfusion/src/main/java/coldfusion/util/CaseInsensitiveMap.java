/*
 * Every key passes through toKey before it reaches the backing map, so gets, puts and removals
 * compare Keys rather than the caller's objects, while entrySet wraps the backing entries so
 * callers see each Key's string. clone copies the backing map and keeps its class where it can.
 * duplicate builds on clone to copy nested case-insensitive maps, passing one identity cache along
 * so each nested map is copied only once.
 */
package coldfusion.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An unsynchronized map whose keys are matched without regard to case. Entries are held in
 * {@link #map} under {@link Key}s; the map's own views give the keys back as the strings first
 * put. Subclasses may replace {@link #map} with an ordered or sorted map.
 */
public class CaseInsensitiveMap<V> extends AbstractMap<Object, V> implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * keySet and entrySet read through this map, so removals through their iterators change it.
     */
    protected Map<Key, V> map;
    /** Cleared by subclasses that must fix up their values on first access. */
    protected boolean initialized = true;

    public CaseInsensitiveMap() {
        map = new HashMap<Key, V>();
    }

    public CaseInsensitiveMap(int capacity) {
        map = new HashMap<Key, V>(capacity);
    }

    protected static Key toKey(Object key) {
        // A Key is used as is; anything else goes through toString, so the number 5 and the string
        // "5" name the same entry, and a null key throws NullPointerException.
        return key instanceof Key ? (Key) key : Key.getInstance(key.toString());
    }

    public V get(Object key) {
        return map.get(toKey(key));
    }

    public V put(Object key, V value) {
        return map.put(toKey(key), value);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(toKey(key));
    }

    public boolean containsValue(Object value) {
        // Values are compared with equals; key case plays no part.
        return map.containsValue(value);
    }

    public V remove(Object key) {
        return map.remove(toKey(key));
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Each entry goes through put so every incoming key is converted.
     */
    public void putAll(java.util.Map m) {
        for (Object o : m.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            put(e.getKey(), (V) e.getValue());
        }
    }

    public void clear() {
        map.clear();
    }

    public Collection<V> values() {
        // A live view straight from the backing map.
        return map.values();
    }

    public Set<Map.Entry<Object, V>> entrySet() {
        return new AbstractSet<Map.Entry<Object, V>>() {
            public int size() {
                return map.size();
            }

            public Iterator<Map.Entry<Object, V>> iterator() {
                final Iterator<Map.Entry<Key, V>> it = map.entrySet().iterator();
                return new Iterator<Map.Entry<Object, V>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<Object, V> next() {
                        final Map.Entry<Key, V> e = it.next();
                        // A wrapper is made on each call to next and only forwards to the backing
                        // entry, so setValue writes into the map.
                        return new Map.Entry<Object, V>() {
                            public Object getKey() {
                                // Gives the Key's string instead of the Key.
                                return e.getKey().getKeyString();
                            }

                            public V getValue() {
                                return e.getValue();
                            }

                            public V setValue(V value) {
                                return e.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }
        };
    }

    /** A copy in which nested case-insensitive maps are copied too. */
    public Map duplicate() throws IllegalAccessException {
        return duplicate(new IdentityHashMap());
    }

    public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {
        if (refCache == null)
            refCache = new IdentityHashMap();
        // The clone has its own backing map with the same Keys and values, and the loop below
        // replaces nested maps in place.
        CaseInsensitiveMap copy = (CaseInsensitiveMap) clone();
        // Registering the copy before its values are walked lets a map that contains itself,
        // directly or further down, reuse this copy instead of recursing without end; a map
        // reached twice is copied once.
        refCache.put(this, copy);
        for (Map.Entry<Key, Object> e : ((Map<Key, Object>) copy.map).entrySet()) {
            Object v = e.getValue();
            // Only CaseInsensitiveMap values are copied, and every other value is shared with the
            // original.
            if (v instanceof CaseInsensitiveMap) {
                Object done = refCache.get(v);
                e.setValue(done != null ? done : ((CaseInsensitiveMap) v).duplicate(refCache));
            }
        }
        return copy;
    }

    public Object clone() {
        try {
            CaseInsensitiveMap copy = (CaseInsensitiveMap) super.clone();
            // Without this, the field-by-field clone would share the backing map with the
            // original.
            copy.map = copyOf(map);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    private Map<Key, V> copyOf(Map<Key, V> m) {
        if (m instanceof Cloneable) {
            try {
                // HashMap, Hashtable and TreeMap expose a public clone, which keeps the map's
                // class; reflection reaches it because the field is typed only as Map.
                return (Map<Key, V>) m.getClass().getMethod("clone").invoke(m);
            } catch (Exception e) {
                // try the next way of copying
            }
        }
        try {
            // Otherwise a new instance of the same class from its no-argument constructor is
            // filled with putAll; if that fails too, a plain HashMap holds the entries.
            Map<Key, V> c = (Map<Key, V>) m.getClass().newInstance();
            c.putAll(m);
            return c;
        } catch (Exception e) {
            return new HashMap<Key, V>(m);
        }
    }
}
