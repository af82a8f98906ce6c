/*
 * Keeps the shell arguments in one case-insensitive map that the Scope lookups read and write
 * directly, with a counter that numbers the positional ones as addArg meets them.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The CLI scope of a template run from the shell (cfcli): the arguments given after the template.
 * A named argument (name=value) is bound under its name; a positional one under its position,
 * counting from 1 among the positional ones.
 */
public class CLIBridge extends Scope {
    private final Map<Object, Object> values = new CaseInsensitiveMap<Object>();
    private int positional;

    public void addArg(String arg) {
        int eq = arg.indexOf('=');
        // Only an '=' after the first character makes a name: "a=" binds a to the empty string,
        // while "=x" is positional. Arguments x, n=5, y give 1=x, n=5 and 2=y.
        if (eq > 0) {
            bindName(arg.substring(0, eq), arg.substring(eq + 1));
        } else {
            // All keys share one map, so a later argument with the same name in any case replaces
            // the earlier value, and a named "1=z" and the first positional argument overwrite
            // each other.
            bindName(String.valueOf(++positional), arg);
        }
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
        // The names are copied into a new list, so the iterator does not see later binds or
        // unbinds.
        for (Object k : values.keySet()) names.add(String.valueOf(k));
        return names.iterator();
    }

    public int size() {
        return values.size();
    }
}
