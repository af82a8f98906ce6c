/*
 * A counter whose getAndIncrement returns the current value before raising it, so it gives 1, then
 * 2.
 */
package com.jalvivik.jnbcore.formatters.soap;

/**
 * The counter that numbers the ref-N ids of one SOAP message.
 */
final class MutableInteger {
	private int value;

	MutableInteger(int value) {
		this.value = value;
	}

	int getAndIncrement() {
		return value++;
	}
}
