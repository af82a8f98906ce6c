/*
 * Parses sample member lines directly, with no .NET side, and checks the fields each info class
 * fills. It covers the ref marking and generatability of a method, the indexer and accessors of a
 * property, and the value of a literal field.
 */
package com.jalvivik.jnbproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DotNetMemberInfoTest {

	@Test
	void readsMemberDescriptions() throws Exception {
		DotNetMethodInfo m = new DotNetMethodInfo("method public static System.Int32 Swap(ref System.Int32 a, System.Int32[] b)");
		assertEquals("Swap", m.methodName);
		assertArrayEquals(new String[] {"System.Int32", "System.Int32[]"}, m.paramClasses);
		assertArrayEquals(new boolean[] {true, false}, m.refOrOutParams);
		assertTrue(m.hasRefOrOutParams && m.isPublic && m.isGeneratable());

		DotNetPropertyInfo p = new DotNetPropertyInfo("property public System.String Item[System.Int32 index] {get;}");
		assertEquals("Item", p.propertyName);
		assertArrayEquals(new String[] {"System.Int32"}, p.indexerClasses);
		assertTrue(p.hasGetMethod);
		assertFalse(p.hasSetMethod);

		assertEquals("1.5", new DotNetFieldInfo("field public static literal System.Double Half = 1.5").fieldValue);
		// T has no namespace dot, so the method is not generated.
		assertFalse(new DotNetMethodInfo("method public T Get()").isGeneratable());
	}

	@Test
	void rejectsMalformedDescriptions() {
		// Each line is malformed in a different way: a method without a parameter list, a
		// constructor parameter without a name, and a property line given to the field parser.
		assertThrows(DotNetMemberParseException.class, () -> new DotNetMethodInfo("method public System.Int32 Add"));
		assertThrows(DotNetMemberParseException.class, () -> new DotNetConstructorInfo("constructor public (System.Int32)"));
		assertThrows(DotNetMemberParseException.class, () -> new DotNetFieldInfo("property public System.Int32 X {get;}"));
	}
}
