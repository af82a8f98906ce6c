/*
 * Holds the two values in package-visible fields set by the constructor.
 */
package com.jalvivik.jnbcore;

/**
 * The number of dimensions and the element type of an array.
 */
class ComponentInfo {
	byte numDimensions;
	Class baseType;

	ComponentInfo(byte numDimensions, Class baseType) {
		this.numDimensions = numDimensions;
		this.baseType = baseType;
	}
}
