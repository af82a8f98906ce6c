/*
 * Converts call arguments read from a request into values a reflective Java call accepts, each one
 * guided by its signature string. convertArgs pairs every argument with its signature entry and
 * hands the pair to convertOneArg. convertOneArg first resolves IDs and value objects, then sends
 * array signatures to convertArray and the rest to convertPrimitive, or returns them as they are.
 * convertArray calls convertOneArg again for each element, so IDs nested in arrays are resolved at
 * any depth. Classes named in signatures are resolved and cached through ClassRegistry.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Array;

/**
 * Turns the arguments of a call, as a formatter read them, into the values the Java method takes,
 * by signature ("I", "J", "Ljava.lang.String;", "[I", ...): object IDs become the registered
 * objects, value objects their objects, numbers are widened or narrowed, arrays get the declared
 * element type.
 */
public final class ArgConverter implements MessageKeys {

	private ArgConverter() {
	}

	public static Object[] convertArgs(Object[] signature, Object[] args) throws InternalException {
		// The signature must hold exactly one entry per argument, and each entry is cast to
		// String.
		if (signature == null || signature.length != args.length)
			throw new InternalException(Messages.getString(ARGCONVERTER_CONVERTARGS));
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			converted[i] = convertOneArg((String) signature[i], args[i]);
		return converted;
	}

	public static Object convertOneArg(String type, Object arg) throws InternalException {
		// A null argument stays null whatever the signature says, even for a primitive code such
		// as "I".
		if (arg == null)
			return null;
		// IDs and value objects are resolved before the signature is read, so their objects are
		// returned without being checked against it.
		if (arg instanceof JNBObjID)
			return ObjectRegistry.getObjectFromID((JNBObjID) arg);
		if (arg instanceof JNBValueObject)
			return ((JNBValueObject) arg).getObject();
		char code = type.charAt(0);
		if (code == '[')
			return convertArray(type, arg);
		if (arg instanceof JNBArrayWrapper)
			arg = ((JNBArrayWrapper) arg).getArray();
		if (code == 'L') {
			String className = type.substring(1, type.length() - 1);
			if (arg instanceof JNBDotNetObjID || arg instanceof JNBDotNetValueObject)
				return DotNetObjectBase.convertObjToJava(arg, classFor(type), null);
			// An object array bound for a reference type is rebuilt as an Object[], which resolves
			// any IDs or value objects among its elements.
			if (arg.getClass().isArray() && !arg.getClass().getComponentType().isPrimitive())
				return convertArray("[Ljava.lang.Object;", arg);
			// A boxed class name falls through to convertPrimitive, so "Ljava.lang.Integer;" with
			// a Long 7 gives the Integer 7; any other class returns the argument unchanged.
			code = primitiveCode(className);
			if (code == 'L')
				return arg;
		}
		return convertPrimitive(code, arg, type);
	}

	// the one-letter code of a boxed type, or 'L'
	private static char primitiveCode(String className) {
		if (className.equals("java.lang.Integer")) return 'I';
		if (className.equals("java.lang.Long")) return 'J';
		if (className.equals("java.lang.Short")) return 'S';
		if (className.equals("java.lang.Byte")) return 'B';
		if (className.equals("java.lang.Float")) return 'F';
		if (className.equals("java.lang.Double")) return 'D';
		if (className.equals("java.lang.Character")) return 'C';
		if (className.equals("java.lang.Boolean")) return 'Z';
		return 'L';
	}

	private static Object convertPrimitive(char code, Object arg, String type) throws InternalException {
		// A Character bound for a numeric type becomes its code, so 'A' for "I" gives the Integer
		// 65.
		if (arg instanceof Character && code != 'C')
			arg = Integer.valueOf(((Character) arg).charValue());
		if (code == 'Z') {
			if (arg instanceof Boolean)
				return arg;
		} else if (code == 'C') {
			if (arg instanceof Character)
				return arg;
			if (arg instanceof Number)
				return Character.valueOf((char) ((Number) arg).intValue());
		} else if (arg instanceof Number) {
			Number n = (Number) arg;
			switch (code) {
			case 'I': return Integer.valueOf(n.intValue());
			case 'J': return Long.valueOf(n.longValue());
			case 'S': return Short.valueOf(n.shortValue());
			case 'B': return Byte.valueOf(n.byteValue());
			case 'F': return Float.valueOf(n.floatValue());
			case 'D': return Double.valueOf(n.doubleValue());
			}
		}
		throw new InternalException(Messages.getString(ARGCONVERTER_CONVERTONEARG) + " " + type + ": " + arg);
	}

	private static Object convertArray(String type, Object arg) throws InternalException {
		if (arg instanceof JNBArrayWrapper)
			arg = ((JNBArrayWrapper) arg).getArray();
		if (!arg.getClass().isArray())
			throw new InternalException(Messages.getString(ARGCONVERTER_CONVERTARRAY_1) + " " + type);
		Class target = classFor(type);
		// An array that already has the target type and holds no IDs, value objects or nested
		// arrays is returned as the same array, not a copy.
		if (target.isInstance(arg) && !containsReferences(arg))
			return arg;
		// Removing one '[' gives the element signature: "[[I" gives "[I", and
		// "[Ljava.lang.String;" gives "Ljava.lang.String;".
		String elementType = type.substring(1);
		int length = Array.getLength(arg);
		Object result = Array.newInstance(target.getComponentType(), length);
		for (int i = 0; i < length; i++) {
			try {
				Array.set(result, i, convertOneArg(elementType, Array.get(arg, i)));
			} catch (IllegalArgumentException ex) {
				// Array.set rejects an element the new array cannot hold, and that failure is
				// reported as an InternalException naming the array type.
				throw new InternalException(Messages.getString(ARGCONVERTER_CONVERTARRAY_2) + " " + type);
			}
		}
		return result;
	}

	// an Object array whose elements still hold IDs, value objects or wrapped arrays
	private static boolean containsReferences(Object array) {
		// Primitive arrays cannot hold references, so they never need converting.
		if (!(array instanceof Object[]))
			return false;
		Object[] elements = (Object[]) array;
		for (int i = 0; i < elements.length; i++) {
			Object e = elements[i];
			if (e instanceof JNBObjID || e instanceof JNBValueObject || e instanceof JNBArrayWrapper
					|| e instanceof JNBDotNetObjID || e instanceof JNBDotNetValueObject
					|| (e != null && e.getClass().isArray()))
				return true;
		}
		return false;
	}

	private static Class classFor(String type) throws InternalException {
		// Only "L...;" names are stripped; array names such as "[I" are already in the form the
		// class loader takes.
		String name = type.charAt(0) == 'L' ? type.substring(1, type.length() - 1) : type;
		try {
			return ClassRegistry.getClass(name, ArgConverter.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new InternalException(Messages.getString(ARGCONVERTER_CONVERTONEARG) + " " + type);
		}
	}
}
