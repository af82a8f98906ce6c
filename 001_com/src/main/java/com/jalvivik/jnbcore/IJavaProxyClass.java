/*
 * Declares one package-private method, bake, which returns an in-memory byte stream or throws
 * java.io.IOException.
 */
package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;

interface IJavaProxyClass {
	ByteArrayOutputStream bake() throws java.io.IOException;		
}
