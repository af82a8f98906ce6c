/*
 * Prepares the signature and argument arrays of a binary request for ArgConverter: both are
 * unwrapped to Object[] and must have the same length before they are converted by signature.
 */
package com.jalvivik.jnbcore.formatters.binary;

import com.jalvivik.jnbcore.ArgConverter;
import com.jalvivik.jnbcore.InternalException;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.lang.reflect.Array;

/**
 * The argument conversions of binary requests: the signature and argument arrays arrive wrapped
 * (JNBArrayWrapper) and are unwrapped before ArgConverter converts them by signature.
 */
public final class BinaryArgConverter implements MessageKeys {

	private BinaryArgConverter() {
	}

	public static Object[] convertArgs(Object signature, Object args) throws InternalException {
		Object[] sig = unwrapArrays(signature);
		Object[] argv = unwrapArrays(args);
		// Lengths are checked first, so a two-type signature with three arguments fails here; null
		// for both passes as zero arguments.
		if (sig.length != argv.length)
			throw new InternalException(Messages.getString(BINARYARGCONVERTER_CONVERTARGS_1));
		return ArgConverter.convertArgs(sig, argv);
	}

	public static Object convertOneArg(String type, Object arg) throws InternalException {
		return ArgConverter.convertOneArg(type, arg);
	}

	// a (wrapped) array as Object[]; null is no arguments
	public static Object[] unwrapArrays(Object array) {
		// An Object[] is returned as is, not copied; a primitive array is boxed element by
		// element, so int[] {1, 2} becomes Integer 1 and Integer 2.
		if (array == null)
			return new Object[0];
		if (array instanceof JNBArrayWrapper)
			array = ((JNBArrayWrapper) array).getArray();
		if (array instanceof Object[])
			return (Object[]) array;
		Object[] result = new Object[Array.getLength(array)];
		for (int i = 0; i < result.length; i++)
			result[i] = Array.get(array, i);
		return result;
	}
}
