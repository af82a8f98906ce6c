/*
 * Keeps the LOCAL variables of one function call in an insertion-ordered map keyed by the
 * upper-cased name. Each entry is a Variable slot that bindInternal creates on first use and never
 * replaces, so code holding a slot sees every later set through it. Reads such as resolveName,
 * containsName, getNames and size skip slots that exist but are undefined. Only unbindName drops a
 * slot; clearVariables empties values but keeps every slot.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The local variables of a running function (the LOCAL scope), each a Variable that compiled
 * code binds once and then uses directly. Names match without regard to case and keep their
 * order.
 */
public class LocalScope extends Scope {
    /**
     * The key is the name upper-cased; the Variable keeps the spelling used when its slot was
     * made. Insertion order gives getNames its order.
     */
    private final Map<String, Variable> variables = new LinkedHashMap<>();
    /** For a closure's call, the LOCAL scope of the function the closure was made in, read after this one. */
    LocalScope enclosing;

    /** The variable of this name, made (undefined) when the scope has none yet. */
    public Variable bindInternal(String name) {
        // Locale.ENGLISH makes case folding the same on every host; under some default locales,
        // such as Turkish, "i" would upper-case to a different letter.
        String key = name.toUpperCase(Locale.ENGLISH);
        Variable v = variables.get(key);
        if (v == null) {
            // Binding "myVar" and later "MYVAR" finds one slot, whose name stays "myVar".
            v = new Variable(name);
            variables.put(key, v);
        }
        return v;
    }

    protected Object resolveName(String name) {
        Variable v = variables.get(name.toUpperCase(Locale.ENGLISH));
        // Null when no slot exists; otherwise whatever the slot holds.
        return v == null ? null : v.get();
    }

    protected boolean containsName(String name) {
        Variable v = variables.get(name.toUpperCase(Locale.ENGLISH));
        // A slot that bindInternal made but nothing defined counts as absent.
        return v != null && v.isDefined();
    }

    protected void bindName(String name, Object value) {
        // Reuses an existing slot, so compiled code holding it sees the new value.
        bindInternal(name).set(value);
    }

    protected void unbindName(String name) {
        // Drops the slot itself, so a later bindInternal makes a fresh Variable that earlier
        // holders do not share.
        variables.remove(name.toUpperCase(Locale.ENGLISH));
    }

    protected Iterator getNames() {
        // Names are copied into a list first, so the iterator's remove can take entries out of the
        // map while the walk goes on.
        List<String> names = new ArrayList<>();
        for (Variable v : variables.values()) {
            if (v.isDefined()) names.add(v.getName());
        }
        final Iterator<String> i = names.iterator();
        return new Iterator() {
            private String last;

            public boolean hasNext() {
                return i.hasNext();
            }

            public Object next() {
                return last = i.next();
            }

            public void remove() {
                // Unbinds the name that next returned last.
                unbindName(last);
            }
        };
    }

    public int size() {
        // Counts only defined slots, matching what getNames returns.
        int n = 0;
        for (Variable v : variables.values()) {
            if (v.isDefined()) n++;
        }
        return n;
    }

    /**
     * Empties every variable but keeps the slots, so compiled code that holds a Variable still
     * sees the scope's value (StructClear on LOCAL).
     */
    public void clearVariables() {
        for (Variable v : variables.values()) v.set((Object) null);
    }
}
