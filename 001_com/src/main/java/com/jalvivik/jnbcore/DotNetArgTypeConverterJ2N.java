/*
 * Turns type names of either form into BCEL Type objects for generated bytecode, relying on
 * DotNetArgTypeConverter for the naming rules. convertOneArgType recurses through array dimensions
 * down to a primitive, String or proxy-class type.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Maps the .NET type names of proxied members to the BCEL types of the generated Java code.
 */
public abstract class DotNetArgTypeConverterJ2N {

	/**
	 * The BCEL type for a .NET (or Java) type name: System.Int32 gives int, System.String gives
	 * String, X[] an array of X, X[,] a two-dimensional array, and any other name the object type
	 * of its proxy class.
	 */
	public static Type convertOneArgType(String name) {
		if (name.endsWith("]") && name.lastIndexOf('[') > 0) {
			int open = name.lastIndexOf('[');
			String dims = name.substring(open);
			// The number of dimensions is the length of the bracket group minus one, so
			// "System.Int32[,]" gives an int array of two dimensions.
			if (dims.replace(",", "").equals("[]"))
				return new ArrayType(convertOneArgType(name.substring(0, open)), dims.length() - 1);
		}
		Type basic = getBcelConversionType(name);
		if (basic != null)
			return basic;
		if (name.equals("System.String") || name.equals("java.lang.String"))
			return Type.STRING;
		// Any other name becomes a proxy class name: "List`1[System.Int32]" gives "List__1", and
		// "Outer+Inner" gives "Outer$Inner".
		return new ObjectType(DotNetArgTypeConverter.removeBrackets(DotNetArgTypeConverter.convertNested(name)));
	}

	/**
	 * The type of the NativeImpl field of a mapped class: the Java collection, date or decimal that
	 * holds its value.
	 */
	public static Type convertMappedCollection(String className) {
		// The mapping scheme is looked up by .NET name, so a Java proxy name is converted back
		// first; any other scheme gives Object.
		switch (DotNetMappedClass.getMappingScheme(DotNetArgTypeConverter.convertToDotNet(className))) {
		case MappedClassConstants.MAPPED_ARRAYLIST:
			return new ObjectType("java.util.ArrayList");
		case MappedClassConstants.MAPPED_HASHTABLE:
			return new ObjectType("java.util.Hashtable");
		case MappedClassConstants.MAPPED_DATE:
			return new ObjectType("java.util.Date");
		case MappedClassConstants.MAPPED_DECIMAL:
			return new ObjectType("java.math.BigDecimal");
		default:
			return Type.OBJECT;
		}
	}

	/** The BCEL basic type for a primitive name (void included), or null. */
	public static Type getBcelConversionType(String name) {
		// Accepts .NET or Java primitive names, so "System.Byte" gives short and "void" gives
		// void.
		String primitive = DotNetArgTypeConverter.javaPrimitive(name);
		if (primitive == null)
			return null;
		String[] names = {"void", "int", "short", "long", "float", "double", "char", "byte", "boolean"};
		Type[] types = {Type.VOID, Type.INT, Type.SHORT, Type.LONG, Type.FLOAT, Type.DOUBLE, Type.CHAR, Type.BYTE, Type.BOOLEAN};
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(primitive))
				return types[i];
		return null;
	}

	public static boolean isPrimitive(String name) {
		return DotNetArgTypeConverter.javaPrimitive(name) != null;
	}

	public static boolean isPrimitiveOrString(String name) {
		// Only the exact String names count here; System.Object is neither a primitive nor a
		// string.
		return isPrimitive(name) || name.equals("System.String") || name.equals("java.lang.String");
	}

}
