package coldfusion.util;

/**
 * The case-insensitive map that structs and service configuration maps are built on.
 */
public class FastHashtable extends CaseInsensitiveMap<Object> {
    private static final long serialVersionUID = 1L;

    public FastHashtable() {
    }

    public FastHashtable(int capacity) {
        super(capacity);
    }
}
