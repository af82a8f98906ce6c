/*
 * Lets code that expects an Enumeration read from an Iterator; each call is passed straight to the
 * iterator, which advances as elements are read.
 */
package coldfusion.portlet.wsrp.util;

import java.util.Enumeration;
import java.util.Iterator;

/** The elements of an iterator as an enumeration. */
public class IteratorEnumeration implements Enumeration {
    private Iterator iterator;

    public IteratorEnumeration(Iterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public Object nextElement() {
        return iterator.next();
    }
}
