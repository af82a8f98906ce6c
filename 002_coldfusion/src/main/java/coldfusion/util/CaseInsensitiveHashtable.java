/*
 * Only swaps the backing map for a Hashtable, which also rejects null values; all behaviour is
 * inherited.
 */
package coldfusion.util;

import java.util.Hashtable;

/**
 * A CaseInsensitiveMap whose single operations are synchronized, as in a Hashtable: keys are
 * matched without regard to case and given back as first put.
 */
public class CaseInsensitiveHashtable<V> extends CaseInsensitiveMap<V> {
    private static final long serialVersionUID = 1L;

    public CaseInsensitiveHashtable() {
        map = new Hashtable<Key, V>();
    }
}
