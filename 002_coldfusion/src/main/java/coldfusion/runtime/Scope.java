/*
 * Turns a scope's five name primitives (resolve, contains, bind, unbind, list) into a
 * java.util.Map, so a scope can be used wherever a Map is expected. Every Map key is converted
 * with toString before it reaches the primitives, so keys that are not Strings address the same
 * names. put and remove look up the old value before changing anything. entrySet is a live view
 * built from getNames and resolveName. Cloning produces a case-insensitive TreeMap, not another
 * Scope.
 */
package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A CFML scope (COOKIE, SESSION, local variables…): a map whose names are looked up, bound and
 * removed by the scope itself. Names match without regard to case.
 */
public abstract class Scope extends AbstractMap implements Cloneable {

    /** The value bound to name, or null. */
    protected abstract Object resolveName(String name);

    protected abstract boolean containsName(String name);

    protected abstract void bindName(String name, Object value);

    protected abstract void unbindName(String name);

    /** The names bound, as Strings. */
    protected abstract Iterator getNames();

    /**
     * Each scope must implement this. The entry set's size calls this method, and AbstractMap's
     * default size asks the entry set, so leaving it to AbstractMap would recurse forever.
     */
    public abstract int size();

    public Object get(Object key) {
        return resolveName(key.toString());
    }

    public boolean containsKey(Object key) {
        return containsName(key.toString());
    }

    public Object put(Object key, Object value) {
        String name = key.toString();
        // Looked up first so the old value can be returned as Map.put requires. A null result
        // means either no binding or a binding to null.
        Object old = resolveName(name);
        bindName(name, value);
        return old;
    }

    public Object remove(Object key) {
        String name = key.toString();
        Object old = resolveName(name);
        unbindName(name);
        return old;
    }

    public void clear() {
        // The names are copied into an array before any unbinding, so nothing is removed while
        // getNames is still being iterated.
        Object[] names = keySet().toArray();
        for (Object name : names) unbindName(name.toString());
    }

    /** Binds value under the name made of the parts joined by dots, as one name. */
    public void bindAsScaler(Object[] args, Object value) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) name.append('.');
            name.append(args[i]);
        }
        // For example, the parts {"a", 1} bind the single name "a.1", not a nested structure.
        bindName(name.toString(), value);
    }

    public Set entrySet() {
        // A live view: every iteration calls getNames again, and each value is looked up when its
        // entry is produced.
        return new AbstractSet() {
            public int size() {
                return Scope.this.size();
            }

            public Iterator iterator() {
                final Iterator names = getNames();
                return new Iterator() {
                    public boolean hasNext() {
                        return names.hasNext();
                    }

                    public Object next() {
                        final String name = (String) names.next();
                        return new SimpleEntry(name, resolveName(name)) {
                            // setValue writes through to the scope with bindName and also updates
                            // the entry.
                            public Object setValue(Object value) {
                                bindName(name, value);
                                return super.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        // Delegates to the names iterator, so whether this removes a binding
                        // depends on what getNames returns.
                        names.remove();
                    }
                };
            }
        };
    }

    /** A copy of the entries as a plain map, whose names also match without regard to case. */
    protected Map cloneAsStruct() {
        // CASE_INSENSITIVE_ORDER makes lookups in the copy ignore case as the scope does. Names
        // that differ only in case collapse into one entry.
        Map copy = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(this);
        return copy;
    }

    public Object clone() throws CloneNotSupportedException {
        // The result is a Map, not a Scope, so callers must not cast the clone back to Scope.
        return cloneAsStruct();
    }
}
