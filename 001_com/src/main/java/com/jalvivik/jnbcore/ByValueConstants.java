package com.jalvivik.jnbcore;

/**
 * The by-value codes that DotNetClassRegistry keeps for each proxied class.
 */
public interface ByValueConstants {
	/** Passed by reference: calls go to the .NET object. */
	public static final int BY_REFERENCE = 0;
	/** Passed by value through its public fields. */
	public static final int BY_VALUE_PUBLIC_FIELDS = 1;
	/** Passed by value through its properties. */
	public static final int BY_VALUE_JAVA_BEANS = 2;
	/** Passed by value as a mapped collection held in its NativeImpl field. */
	public static final int BY_VALUE_MAPPED_COLLECTION = 3;
}
