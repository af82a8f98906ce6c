/*
 * Plain serializable bean; key and value are untyped Objects, stored and returned unchanged, and
 * either may be null.
 */
package coldfusion.xml.rpc;

/**
 * One key/value pair of a StructDelegate.
 */
public class EntryDelegate implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Object key;
    private Object value;

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
