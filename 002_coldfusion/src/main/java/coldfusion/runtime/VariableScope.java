/*
 * Stores a page's variables as long-lived Variable slots in a map keyed by the upper-cased name.
 * Every Scope operation goes through this map, and a slot, once made, is kept, so code holding it
 * stays connected.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The VARIABLES scope of a page: named Variable slots that compiled code binds once (see
 * CfJspPage.bindPageVariable) and then reads and sets directly. Names match without regard to
 * case.
 */
public class VariableScope extends Scope {
    private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();

    /** The slot of this name, made (undefined) when the scope has none yet. */
    public Variable bindInternal(String name) {
        // Locale.ENGLISH keeps the upper-casing the same under any default locale, so "myVar" and
        // "MYVAR" always land on one key.
        String key = name.toUpperCase(Locale.ENGLISH);
        Variable v = variables.get(key);
        if (v == null) {
            // The slot keeps the spelling of its first binding, and getNames later reports that
            // spelling.
            v = new Variable(name);
            variables.put(key, v);
        }
        return v;
    }

    protected Object resolveName(String name) {
        Variable v = variables.get(name.toUpperCase(Locale.ENGLISH));
        return v == null ? null : v.get();
    }

    protected boolean containsName(String name) {
        Variable v = variables.get(name.toUpperCase(Locale.ENGLISH));
        return v != null && v.isDefined();
    }

    protected void bindName(String name, Object value) {
        bindInternal(name).set(value);
    }

    protected void unbindName(String name) {
        Variable v = variables.get(name.toUpperCase(Locale.ENGLISH));
        // Clearing the value instead of removing the slot leaves slots already handed to compiled
        // code valid for a later bind.
        if (v != null) v.set((Object) null);
    }

    protected Iterator getNames() {
        List<String> names = new ArrayList<String>();
        for (Variable v : variables.values()) {
            if (v.isDefined()) names.add(v.getName());
        }
        return names.iterator();
    }

    public int size() {
        int n = 0;
        for (Variable v : variables.values()) {
            if (v.isDefined()) n++;
        }
        return n;
    }
}
