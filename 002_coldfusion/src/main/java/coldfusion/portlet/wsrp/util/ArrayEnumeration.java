/*
 * Walks an array front to back as a legacy Enumeration, keeping its place in index.
 */
package coldfusion.portlet.wsrp.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** The elements of an array as an enumeration; a null array has none. */
public class ArrayEnumeration implements Enumeration {
    private Object[] array;
    /**
     * Position of the next element; it only grows, so the enumeration can be read through once.
     */
    private int index = 0;

    public ArrayEnumeration(Object[] array) {
        this.array = array;
    }

    public boolean hasMoreElements() {
        return array != null && index < array.length;
    }

    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return array[index++];
    }
}
