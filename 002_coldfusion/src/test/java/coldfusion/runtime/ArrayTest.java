/*
 * Tests Array and FastArray directly: the dimension limit at construction, the type in their
 * metadata, equality of contents across the two classes, deep copying through ObjectDuplicator,
 * and Java serialization. Each test builds its own arrays, so the tests share no state.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.IdentityHashMap;
import org.junit.jupiter.api.Test;

/** CFML arrays: dimensions, content equality, Duplicate and serialization. */
class ArrayTest {

    @Test
    void dimensionsAndEquality() {
        // A dimension of 4 is refused when the FastArray is built.
        assertThrows(ArrayConstructorDimensionException.class, () -> new FastArray(4));
        assertEquals("synchronized", new Array().getMetaData().get("type"));
        // The lookup spelled "type" and the one spelled "TYPE" both find the entry, so metadata
        // keys are read without regard to case.
        assertEquals("unsynchronized", new FastArray().getMetaData().get("TYPE"));

        FastArray a = new FastArray(), b = new Array();
        a.addAll(Arrays.asList("x", new Array()));
        b.addAll(Arrays.asList("x", new FastArray()));
        // The comparison looks at contents, not classes: a nested Array and a nested FastArray in
        // the same position count as equal. Each call gets a new identity map.
        assertTrue(a.objectEquals(b, new IdentityHashMap<>()));
        // One extra element at the end makes the arrays unequal.
        b.add("y");
        assertFalse(a.objectEquals(b, new IdentityHashMap<>()));
    }

    @Test
    void duplicateIsDeepAndKeepsCycles() throws Exception {
        // outer is two-dimensional, and the copy must keep that dimension.
        Array outer = new Array(2);
        Array inner = new Array();
        inner.add("v");
        outer.add(inner);
        outer.add(inner);
        // This makes a cycle, outer to inner to outer. inner also sits in both slots of outer.
        inner.add(outer);

        // The copy keeps the same shape: both slots hold one shared copy of inner, and that copy
        // leads back to the new outer, not to the original.
        Array copy = (Array) ObjectDuplicator.duplicate(outer, null);
        assertEquals(2, copy.getDimension());
        assertNotSame(inner, copy.get(0));
        assertSame(copy.get(0), copy.get(1));
        assertSame(copy, ((Array) copy.get(0)).get(1));
        // A change to the original after copying does not show in the copy, so the elements were
        // copied and not shared.
        inner.set(0, "changed");
        assertEquals("v", ((Array) copy.get(0)).get(0));
    }

    @Test
    void serializedArrayComesBackAsArray() throws Exception {
        FastArray a = new FastArray(2);
        a.add(new Array());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(a);
        }
        // A FastArray comes back as an Array, keeping its dimension of 2 and its one element.
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(back instanceof Array);
        assertEquals(2, ((Array) back).getDimension());
        assertEquals(1, ((Array) back).size());
    }
}
