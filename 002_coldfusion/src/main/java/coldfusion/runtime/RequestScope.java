/*
 * Backs the name operations of Scope with one CaseInsensitiveMap that this scope instance owns.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/** The REQUEST scope: variables that live as long as the request, shared by all its pages. */
public class RequestScope extends Scope {
    private final Map<Object, Object> values = new CaseInsensitiveMap<Object>();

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
        // Names are copied into a new list, so the scope may change while a caller walks them, and
        // removing through this iterator leaves the scope as it is.
        ArrayList<String> names = new ArrayList<String>();
        for (Object k : values.keySet()) names.add(String.valueOf(k));
        return names.iterator();
    }

    public int size() {
        return values.size();
    }
}
