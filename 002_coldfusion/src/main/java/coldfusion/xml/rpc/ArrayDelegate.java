/*
 * Plain serializable bean around an Object array; the setter stores the given array and the getter
 * returns that same array, without copying.
 */
package coldfusion.xml.rpc;

/**
 * An untyped array returned from a component over Axis2 (CFComponentSkeleton), published in the
 * schema as a bean with one "array" property.
 */
public class ArrayDelegate implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] array;

    public Object[] getArray() {
        return array;
    }

    public void setArray(Object[] array) {
        this.array = array;
    }
}
