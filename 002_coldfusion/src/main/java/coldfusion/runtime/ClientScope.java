/*
 * Holds one browser's client variables for an application in a map owned by this scope, under a
 * key fixed at construction. Reads, checks, writes and removals go straight to that map.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/** The CLIENT scope: simple values kept for one browser across its visits to an application. */
public class ClientScope extends Scope {
    private final ClientScopeKey key;
    private final Map<Object, Object> values = new CaseInsensitiveMap<Object>();

    public ClientScope(ClientScopeKey key) {
        this.key = key;
    }

    public ClientScopeKey getKey() {
        return key;
    }

    protected Object resolveName(String name) {
        return values.get(name);
    }

    protected boolean containsName(String name) {
        return values.containsKey(name);
    }

    protected void bindName(String name, Object value) {
        values.put(name, value);
    }

    protected void unbindName(String name) {
        values.remove(name);
    }

    protected Iterator getNames() {
        ArrayList<String> names = new ArrayList<String>();
        // Keys are turned into strings and copied into a new list, so later changes to the map do
        // not disturb the iterator.
        for (Object k : values.keySet()) names.add(String.valueOf(k));
        return names.iterator();
    }

    public int size() {
        return values.size();
    }
}
