/*
 * Formats a BigDecimal without an exponent, so 1E+3 becomes "1000"; other types throw
 * ClassCastException.
 */
package com.jalvivik.jnbcore.java50;

import java.math.BigDecimal;

/**
 * A BigDecimal as .NET reads a decimal: plain digits, no exponent.
 */
public final class BigDecimalHelper {

	private BigDecimalHelper() {
	}

	public static String toString(Object value) {
		return ((BigDecimal) value).toPlainString();
	}
}
