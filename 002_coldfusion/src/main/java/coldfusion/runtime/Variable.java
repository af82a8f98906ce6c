/*
 * Holds one named value for compiled code, where a null value means undefined.
 */
package coldfusion.runtime;

import java.io.Serializable;

/**
 * A named variable slot of a page or function. Compiled code keeps the slot and reads or sets
 * its value without looking the name up each time.
 */
public class Variable implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String name;
    private Object value;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object get() {
        return value;
    }

    public boolean isDefined() {
        // Undefined and null are one state, so set(null) makes the variable undefined again.
        return value != null;
    }

    public void set(Object value) {
        this.value = value;
    }

    public void set(double value) {
        // Numbers and booleans are boxed on the way in, so get always returns an Object or null.
        this.value = Double.valueOf(value);
    }

    public void set(boolean value) {
        this.value = Boolean.valueOf(value);
    }

    public void setArray(FastArray value) {
        this.value = value;
    }

    public String toString() {
        // Gives the name, not the value.
        return name;
    }
}
