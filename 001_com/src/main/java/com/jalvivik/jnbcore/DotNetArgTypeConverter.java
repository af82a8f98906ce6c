package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Converts type names between their .NET form (System.Int32, Outer+Inner, List`1, Item[]) and the
 * form the Java proxies use (int, Outer$Inner, List__1, [I).
 */
public abstract class DotNetArgTypeConverter {

	/** .NET primitive name to Java primitive name. */
	private static Hashtable toJavaPrimitive = new Hashtable();
	/** Java name to .NET name, for the primitives, String and Object. */
	private static Hashtable toDotNet = new Hashtable();
	/** .NET or Java primitive name to the wrapper class that boxes it in a proxy call. */
	private static Hashtable wrappers = new Hashtable();
	/** Java primitive name to its letter in a JVM array name. */
	private static Hashtable descriptors = new Hashtable();

	static {
		// System.Void has no wrapper class, so getJavaWrapperType returns null both for it and for
		// "void".
		String[][] table = {
			// .NET name, Java name, wrapper class
			{"System.Int32", "int", "java.lang.Integer"},
			{"System.Int16", "short", "java.lang.Short"},
			{"System.Int64", "long", "java.lang.Long"},
			{"System.Single", "float", "java.lang.Float"},
			{"System.Double", "double", "java.lang.Double"},
			{"System.Char", "char", "java.lang.Character"},
			{"System.SByte", "byte", "java.lang.Byte"},
			{"System.Boolean", "boolean", "java.lang.Boolean"},
			{"System.Void", "void", null},
			// the unsigned types take the next wider Java type
			{"System.Byte", "short", "java.lang.Short"},
			{"System.UInt16", "int", "java.lang.Integer"},
			{"System.UInt32", "long", "java.lang.Long"},
			{"System.UInt64", "float", "java.lang.Float"},
		};
		for (int i = 0; i < table.length; i++) {
			toJavaPrimitive.put(table[i][0], table[i][1]);
			// The first row for a Java name wins, so "short" maps back to System.Int16 and not
			// System.Byte, and "int" to System.Int32 and not System.UInt16.
			if (!toDotNet.containsKey(table[i][1]))
				toDotNet.put(table[i][1], table[i][0]);
			if (table[i][2] != null) {
				wrappers.put(table[i][0], table[i][2]);
				// Both the .NET name and the Java name key the wrapper, so "System.UInt32" and
				// "long" both give java.lang.Long.
				wrappers.put(table[i][1], table[i][2]);
			}
		}
		toDotNet.put("java.lang.String", "System.String");
		toDotNet.put("java.lang.Object", "System.Object");
		String[][] letters = {{"int", "I"}, {"short", "S"}, {"long", "J"}, {"float", "F"},
			{"double", "D"}, {"char", "C"}, {"byte", "B"}, {"boolean", "Z"}};
		for (int i = 0; i < letters.length; i++) {
			// One table serves both directions: "int" gives "I", and "I" gives "int".
			descriptors.put(letters[i][0], letters[i][1]);
			descriptors.put(letters[i][1], letters[i][0]);
		}
	}

	/**
	 * Turns a .NET name into the name of its Java proxy: a nested class separator '+' becomes
	 * '$' and a generic arity `N becomes __N. A null name stays null.
	 */
	public static String convertNested(String name) {
		if (name == null)
			return null;
		// Both markers are replaced everywhere, so "Dictionary`2+KeyCollection" gives
		// "Dictionary__2$KeyCollection".
		return name.replace('+', '$').replace("`", "__");
	}

	public static String[] convertNested(String[] names) {
		if (names == null)
			return null;
		String[] result = new String[names.length];
		for (int i = 0; i < names.length; i++)
			result[i] = convertNested(names[i]);
		return result;
	}

	/**
	 * Converts the names of nested types; the flags telling which of them are interfaces travel
	 * separately through convertNestedInterfaces.
	 */
	public static String[] convertNested(String[] names, boolean[] isInterface) {
		return convertNested(names);
	}

	public static boolean[] convertNestedInterfaces(boolean[] isInterface) {
		// A null flag array gives an empty array; any other gives a copy, so later changes to one
		// do not reach the other.
		if (isInterface == null)
			return new boolean[0];
		return isInterface.clone();
	}

	/**
	 * Turns a Java name into its .NET name: primitives, String and Object map to their System
	 * types, JVM array names to X[] forms, and proxy names get back '+' and `N.
	 */
	public static String convertToDotNet(String javaName) {
		if (javaName == null)
			return null;
		// Primitives, String and Object are looked up first, so "int" gives System.Int32 before
		// any other rule applies.
		String mapped = (String) toDotNet.get(javaName);
		if (mapped != null)
			return mapped;
		if (javaName.startsWith("["))
			return convertToDotNetEquivType(javaName);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < javaName.length(); i++) {
			char c = javaName.charAt(i);
			// Each "__" followed by a digit collapses to one backquote, so "List__1" gives
			// "List`1"; the increment skips the second underscore, and an underscore not followed
			// by "_" and a digit is copied as it is.
			if (c == '$')
				sb.append('+');
			else if (c == '_' && i + 2 < javaName.length() && javaName.charAt(i + 1) == '_'
					&& Character.isDigit(javaName.charAt(i + 2))) {
				sb.append('`');
				i++;
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The .NET name of the type of a Java value: "[I" gives "System.Int32[]" and
	 * "[[Ljava.lang.String;" gives "System.String[][]". Other names go through convertToDotNet.
	 */
	public static String convertToDotNetEquivType(String javaClassName) {
		if (javaClassName == null || !javaClassName.startsWith("["))
			return convertToDotNet(javaClassName);
		int dims = 0;
		// Counts the leading '[' characters: "[[Z" gives 2 dimensions and the element "Z".
		while (javaClassName.charAt(dims) == '[')
			dims++;
		String elem = javaClassName.substring(dims);
		if (elem.startsWith("L") && elem.endsWith(";"))
			elem = elem.substring(1, elem.length() - 1);
		else if (descriptors.containsKey(elem))
			elem = (String) descriptors.get(elem);
		StringBuffer sb = new StringBuffer(convertToDotNet(elem));
		for (int i = 0; i < dims; i++)
			sb.append("[]");
		return sb.toString();
	}

	/**
	 * The Java name for a .NET type, as Class.forName takes it: "System.Int32" gives "int",
	 * "System.String[]" gives "[Ljava.lang.String;" and "A+B" gives "A$B".
	 */
	public static String convertToJavaType(String dotNetName) {
		if (dotNetName == null)
			return null;
		// Only a final bracket group holding nothing but commas marks an array. "System.Int32[,]"
		// gives the two-dimensional "[[I", while "List`1[System.Int32]" falls through and comes
		// back as "List__1[System.Int32]".
		if (dotNetName.endsWith("]") && dotNetName.lastIndexOf('[') > 0) {
			int open = dotNetName.lastIndexOf('[');
			String dims = dotNetName.substring(open);
			// Each comma adds a dimension, so the prefix gets one '[' for every character of the
			// bracket group except one.
			if (dims.replace(",", "").equals("[]")) {
				StringBuffer prefix = new StringBuffer();
				for (int i = 0; i < dims.length() - 1; i++)
					prefix.append('[');
				String elem = convertToJavaType(dotNetName.substring(0, open));
				if (descriptors.containsKey(elem))
					return prefix + (String) descriptors.get(elem);
				// An element that is itself an array, as in "System.String[][]", already carries
				// its brackets and its L...; form, so only another '[' is added, giving
				// "[[Ljava.lang.String;".
				if (elem.startsWith("["))
					return prefix + elem;
				// Any other element becomes a class descriptor, so "A+B[]" gives "[LA$B;".
				return prefix + "L" + elem + ";";
			}
		}
		String primitive = (String) toJavaPrimitive.get(dotNetName);
		if (primitive != null)
			return primitive;
		if (dotNetName.equals("System.String"))
			return "java.lang.String";
		// Any other name, System.Object included, only has its nested-class and generic markers
		// rewritten.
		return convertNested(dotNetName);
	}

	public static String[] convertToJavaType(String[] dotNetNames) {
		String[] result = new String[dotNetNames.length];
		for (int i = 0; i < dotNetNames.length; i++)
			result[i] = convertToJavaType(dotNetNames[i]);
		return result;
	}

	/**
	 * The class that boxes a primitive of the given .NET or Java name, e.g. java.lang.Integer for
	 * System.Int32; null for anything else.
	 */
	public static String getJavaWrapperType(String name) {
		return (String) wrappers.get(name);
	}

	/**
	 * Drops the bracketed parts of a name, nested ones included, such as the type arguments in
	 * "System.Collections.Generic.IEnumerator`1[System.Int32]".
	 */
	public static String removeBrackets(String name) {
		if (name == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int depth = 0;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// The depth counts open brackets, so text inside nested pairs is dropped too; a ']'
			// with no open '[' before it is kept as an ordinary character.
			if (c == '[')
				depth++;
			else if (c == ']' && depth > 0)
				depth--;
			else if (depth == 0)
				sb.append(c);
		}
		return sb.toString();
	}

	/** The Java primitive name for a .NET or Java primitive name, or null. */
	static String javaPrimitive(String name) {
		if (toJavaPrimitive.containsKey(name))
			return (String) toJavaPrimitive.get(name);
		if (toDotNet.containsKey(name) && !name.startsWith("java."))
			return name;
		return null;
	}
}
