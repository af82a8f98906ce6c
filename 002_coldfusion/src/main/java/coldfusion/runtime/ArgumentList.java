/*
 * Maps list index i to key "i+1" in the wrapped ArgumentCollection, so reads and writes go
 * straight to the arguments without a copy.
 */
package coldfusion.runtime;

import java.util.AbstractList;

/**
 * The ARGUMENTS of a call seen as an array: element i is the argument at position i + 1.
 * Adding an element passes one more argument by position.
 */
public class ArgumentList extends AbstractList {
    private final ArgumentCollection arguments;

    public ArgumentList(ArgumentCollection arguments) {
        this.arguments = arguments;
    }

    public Object get(int i) {
        if (i < 0 || i >= arguments.size()) throw new IndexOutOfBoundsException(String.valueOf(i));
        return arguments.get(String.valueOf(i + 1));
    }

    public Object set(int i, Object value) {
        Object old = get(i);
        arguments.put(String.valueOf(i + 1), value);
        return old;
    }

    public boolean add(Object value) {
        // Key size+1 lies past every position, so put appends; with two arguments, add stores the
        // value under "3".
        arguments.put(String.valueOf(arguments.size() + 1), value);
        return true;
    }

    public int size() {
        return arguments.size();
    }
}
