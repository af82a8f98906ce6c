/*
 * Keeps the scope's values in a case-insensitive map, so currentpagenumber and CURRENTPAGENUMBER
 * reach the same entry. The Scope lookups, binds and removals all go straight to that map.
 */
package coldfusion.document;

import coldfusion.runtime.Scope;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The CFDOCUMENT scope of a page inside cfdocument: the page numbers of the page whose header or
 * footer is being made (CURRENTPAGENUMBER, TOTALPAGECOUNT, CURRENTSECTIONPAGENUMBER,
 * TOTALSECTIONPAGECOUNT).
 */
public class DocumentScope extends Scope {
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
        // Iterates over a copy of the keys, so binding or unbinding names while iterating does not
        // disturb the iteration.
        return new ArrayList<Object>(values.keySet()).iterator();
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        values.clear();
    }
}
