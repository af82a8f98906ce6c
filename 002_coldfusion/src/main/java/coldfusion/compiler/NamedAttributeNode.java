/*
 * Keeps named sub-trees in a map beside the ordinary children. Setting null removes a name, and
 * getAttrNames enumerates a snapshot of the names.
 */
package coldfusion.compiler;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A node that holds sub-trees under names besides its children (tag attributes, a reference's
 * stem, an assignment's sides). Names match in any case.
 */
public class NamedAttributeNode extends Node {
    /**
     * The case-insensitive TreeMap makes "src" and "SRC" one key, and names come back in that
     * case-insensitive sorted order.
     */
    private final Map<String, Node> namedAttributes = new TreeMap<String, Node>(String.CASE_INSENSITIVE_ORDER);

    public NamedAttributeNode(int id) {
        super(id);
    }

    public Enumeration getAttrNames() {
        return new Vector(namedAttributes.keySet()).elements();
    }

    public Node getNamedAttribute(String key) {
        return namedAttributes.get(key);
    }

    /** A null value removes the name. */
    public void setNamedAttribute(String key, Node value) {
        if (value == null) {
            namedAttributes.remove(key);
        } else {
            namedAttributes.put(key, value);
        }
    }
}
