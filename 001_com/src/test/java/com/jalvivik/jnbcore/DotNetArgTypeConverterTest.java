/*
 * Pins the name conversions between .NET and Java. A '+' for nested types becomes '$' and a
 * backtick arity becomes '__'. JVM array descriptors turn into .NET array names, and a rectangular
 * '[,]' array maps to a two-level Java array. removeBrackets drops a trailing generic argument
 * list but leaves '<init>' whole.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import org.junit.jupiter.api.Test;

class DotNetArgTypeConverterTest {

	@Test
	void convertsTypeNamesBetweenDotNetAndJava() {
		assertEquals("Demo.Outer$Inner__1", DotNetArgTypeConverter.convertNested("Demo.Outer+Inner`1"));
		assertEquals("Demo.Outer+Inner`1", DotNetArgTypeConverter.convertToDotNet("Demo.Outer$Inner__1"));
		assertEquals("System.Int32", DotNetArgTypeConverter.convertToDotNet("int"));
		assertEquals("System.String[][]", DotNetArgTypeConverter.convertToDotNetEquivType("[[Ljava.lang.String;"));
		assertEquals("System.Object[]", DotNetArgTypeConverter.convertToDotNetEquivType("[Ljava.lang.Object;"));
		assertEquals("[[I", DotNetArgTypeConverter.convertToJavaType("System.Int32[,]"));
		assertEquals("[LDemo.Outer$Inner;", DotNetArgTypeConverter.convertToJavaType("Demo.Outer+Inner[]"));
		assertEquals("<init>", DotNetArgTypeConverter.removeBrackets("<init>"));
		assertEquals("List__1", DotNetArgTypeConverter.removeBrackets("List__1[System.Int32]"));
	}

	@Test
	void mapsDotNetTypesToGeneratedJavaTypes() {
		// Unsigned .NET types are expected in a wider Java type: UInt32 as long, boxed as
		// java.lang.Long, and Byte as short.
		assertEquals(Type.LONG, DotNetArgTypeConverterJ2N.convertOneArgType("System.UInt32"));
		assertEquals(Type.SHORT, DotNetArgTypeConverterJ2N.convertOneArgType("System.Byte"));
		assertEquals(Type.STRING, DotNetArgTypeConverterJ2N.convertOneArgType("System.String"));
		assertEquals(new ArrayType(Type.INT, 2), DotNetArgTypeConverterJ2N.convertOneArgType("System.Int32[,]"));
		assertEquals(new ObjectType("Demo.Outer$Inner"), DotNetArgTypeConverterJ2N.convertOneArgType("Demo.Outer+Inner"));
		assertEquals("java.lang.Long", DotNetArgTypeConverter.getJavaWrapperType("System.UInt32"));
	}
}
