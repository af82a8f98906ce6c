/*
 * Stands for an empty set of elements: it never has any, and asking for one always throws
 * NoSuchElementException.
 */
package coldfusion.portlet.wsrp.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** An enumeration with no elements. */
public class EmptyEnumeration implements Enumeration {
    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        throw new NoSuchElementException();
    }
}
