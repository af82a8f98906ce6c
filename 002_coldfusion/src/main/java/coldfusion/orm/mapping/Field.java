/*
 * Base of all mapping fields: it holds the property name and the cfproperty attribute map.
 * setAttributes stores the given map itself rather than a copy. getAttribute reads a value from
 * that map as a trimmed string and treats blank values like missing ones, so all mapping code
 * shares one rule for absent attributes.
 */
package coldfusion.orm.mapping;

/**
 * A persistent property of a CFC: its name in the component, and the attributes of its
 * cfproperty (type, length, generator…) for the mapping.
 */
public abstract class Field {

    protected String name;
    private java.util.Map attributes = new coldfusion.util.CaseInsensitiveMap();

    public java.util.Map getAttributes() {
        return attributes;
    }

    public void setAttributes(java.util.Map attributes) {
        this.attributes = attributes;
    }

    /** The cfproperty attribute, trimmed, or null when it is not given or empty. */
    public String getAttribute(String key) {
        Object v = attributes.get(key);
        String s = v == null ? null : coldfusion.runtime.Cast._String(v).trim();
        return s == null || s.length() == 0 ? null : s;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
