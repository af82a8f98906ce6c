/*
 * Holds the dimension (default 1) and the value list, filled through the setters; readResolve
 * replaces the deserialized object with a new Array.
 */
package coldfusion.runtime;

import java.io.Serializable;
import java.util.List;

/**
 * What a CFML array is written as by Java serialization: its dimension and its values. Read back,
 * it becomes an Array again.
 */
public class ArrayWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private int dimension = 1;
    private List valueList;

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public void setValueList(List valueList) {
        this.valueList = valueList;
    }

    protected Object readResolve() {
        // The capacity is the list size, at least 1, or 10 when no list was stored; a null list
        // yields an empty Array.
        Array array = new Array(dimension, valueList == null ? 10 : Math.max(valueList.size(), 1));
        if (valueList != null) array.addAll(valueList);
        return array;
    }
}
