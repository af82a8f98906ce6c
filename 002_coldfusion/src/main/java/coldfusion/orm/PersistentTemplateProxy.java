/*
 * Treats a persistent CFC instance as an ORM entity whose property values live in its VARIABLES
 * scope. getProperty and setProperty are the single read and write path, used both by the engine's
 * getters and setters and by the implicit accessors. The property list comes from the page
 * metadata; getIdentifier and findProperty search it. invoke routes a call to accessor only when
 * the component defines no function of that name, and otherwise passes it to the normal CFC
 * dispatch.
 */
package coldfusion.orm;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.CaseInsensitiveMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An instance of a persistent CFC (persistent="true"). Its properties live in its VARIABLES
 * scope, where the ORM reads and writes them, and it has the implicit accessors of its
 * properties: getX and setX, and for a relation to many also addX, hasX and removeX (X the
 * property name or its singularname). A function of the component of the same name wins.
 */
public class PersistentTemplateProxy extends TemplateProxy {

    public PersistentTemplateProxy(CfJspPage page, String fullName) {
        super(page, fullName);
    }

    /**
     * Returns null both for a missing property and for one removed by setProperty(name, null).
     */
    public Object getProperty(String name) {
        return getVariableScope().get(name);
    }

    public void setProperty(String name, Object value) {
        // Null is stored as absence, so a later hasX with no arguments reports false for it.
        if (value == null) {
            getVariableScope().remove(name);
        } else {
            getVariableScope().put(name, value);
        }
    }

    /** The properties of the component (cfproperty), each a map of its attributes. */
    public List<Map> getProperties() {
        // The metadata may hold PROPERTIES as an array or a list; any other value, or none, gives
        // an empty list, so the lookups below then find nothing.
        Object props = ((Map) page.getMetaData()).get("PROPERTIES");
        if (props instanceof Object[]) {
            props = Arrays.asList((Object[]) props);
        }
        return props instanceof List ? (List<Map>) props : java.util.Collections.<Map>emptyList();
    }

    /** The values of the id properties (fieldtype="id"), by name. */
    public java.io.Serializable getIdentifier() {
        // The map is case-insensitive, so the key casing does not matter. A composite id gives one
        // entry per id property, and an id that is not set yet is stored with a null value.
        CaseInsensitiveMap<Object> id = new CaseInsensitiveMap<Object>();
        for (Map prop : getProperties()) {
            Object fieldType = prop.get("FIELDTYPE");
            if (fieldType != null && "id".equalsIgnoreCase(fieldType.toString().trim())) {
                String name = String.valueOf(prop.get("NAME"));
                id.put(name, getProperty(name));
            }
        }
        return id;
    }

    public Object invoke(String method, Object[] args, NeoPageContext pageContext) throws Throwable {
        // The implicit accessor is used only when neither the component's own scope nor VARIABLES
        // holds a UDF of that name, so a written getX always overrides the generated one.
        if (!(get(method) instanceof UDFMethod) && !(getVariableScope().get(method) instanceof UDFMethod)) {
            // Null arguments are normalised so that accessor can test args.length. The one-element
            // wrapper lets a getX that returns null be told apart from "no accessor matched",
            // which falls through to super.invoke.
            Object[] result = accessor(method, args == null ? new Object[0] : args);
            if (result != null) {
                return result[0];
            }
        }
        return super.invoke(method, args, pageContext);
    }

    /** Runs the implicit accessor method names; null when it names none. */
    private Object[] accessor(String method, Object[] args) {
        // Four characters is the shortest accessor name, for example "getA"; shorter names never
        // match.
        if (method.length() < 4) {
            return null;
        }
        String prefix = method.substring(0, 3).toLowerCase();
        String rest = method.substring(3);
        // The six-letter "remove" prefix replaces the three-letter guess. For example "removeItem"
        // gives prefix "remove" and rest "Item", while plain "remove" (length 6) is left as prefix
        // "rem".
        if (method.length() > 6 && method.substring(0, 6).equalsIgnoreCase("remove")) {
            prefix = "remove";
            rest = method.substring(6);
        }
        // Only get and set must use the exact property name; add, has and remove also accept the
        // singularname.
        Map prop = findProperty(rest, !prefix.equals("get") && !prefix.equals("set"));
        if (prop == null) {
            return null;
        }
        String name = String.valueOf(prop.get("NAME"));
        Object value = getProperty(name);
        // A get with arguments or a set without exactly one falls to the final null, so the call
        // reaches the normal dispatch.
        if (prefix.equals("get") && args.length == 0) {
            return new Object[] { value };
        }
        if (prefix.equals("set") && args.length == 1) {
            setProperty(name, args[0]);
            // Returns the component itself, so setters can be chained.
            return new Object[] { this };
        }
        if (prefix.equals("has")) {
            if (args.length == 0) {
                // With no argument: true for a non-empty collection or struct, otherwise true for
                // any non-null value.
                return new Object[] { Boolean.valueOf(value instanceof Collection ? !((Collection) value).isEmpty()
                        : value instanceof Map ? !((Map) value).isEmpty() : value != null) };
            }
            // With an argument: a struct matches by key or by value, an array only by identity
            // through contains.
            return new Object[] { Boolean.valueOf(value instanceof Map ? ((Map) value).containsKey(args[0]) || ((Map) value).containsValue(args[0])
                    : value instanceof Collection && contains((Collection) value, args[0])) };
        }
        // Two arguments add to a struct under the string form of the first, created when absent.
        // One argument adds to an array, created when absent, and skips an element already present
        // by identity. Both return true, even when nothing was added.
        if (prefix.equals("add") && (args.length == 1 || args.length == 2)) {
            if (args.length == 2) {
                if (value == null) {
                    value = new coldfusion.runtime.Struct();
                    setProperty(name, value);
                }
                ((Map) value).put(Cast._String(args[0]), args[1]);
            } else {
                if (value == null) {
                    value = new Array();
                    setProperty(name, value);
                }
                if (!contains((Collection) value, args[0])) {
                    ((Collection) value).add(args[0]);
                }
            }
            return new Object[] { Boolean.TRUE };
        }
        if (prefix.equals("remove") && args.length == 1) {
            boolean removed = false;
            if (value instanceof Map) {
                // A struct is first tried by key; if no key held a non-null value, the first value
                // equal to the argument is removed.
                removed = ((Map) value).remove(args[0]) != null || ((Map) value).values().remove(args[0]);
            } else if (value instanceof Collection) {
                for (java.util.Iterator i = ((Collection) value).iterator(); i.hasNext();) {
                    // Collection elements are compared by identity, matching the identity equals
                    // of entities below.
                    if (i.next() == args[0]) {
                        i.remove();
                        removed = true;
                        break;
                    }
                }
            }
            return new Object[] { Boolean.valueOf(removed) };
        }
        return null;
    }

    /**
     * Identity membership test, shared by hasX and addX.
     */
    private static boolean contains(Collection c, Object o) {
        for (Object e : c) {
            if (e == o) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first property, in metadata order, whose name, or (when orSingular) whose
     * singularname, matches case-insensitively; null when none does.
     */
    private Map findProperty(String name, boolean orSingular) {
        for (Map prop : getProperties()) {
            if (name.equalsIgnoreCase(String.valueOf(prop.get("NAME")))
                    || orSingular && prop.get("SINGULARNAME") != null && name.equalsIgnoreCase(prop.get("SINGULARNAME").toString())) {
                return prop;
            }
        }
        return null;
    }

    /** An entity is itself only: the engine keeps instances by identity. */
    public boolean equals(Object o) {
        // Identity equality keeps two instances with the same id distinct in sets, and hashCode is
        // kept consistent with it.
        return o == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}
