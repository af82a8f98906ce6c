/*
 * Both queries answer false whatever the thread id, and the class holds no state; the private
 * constructor keeps it from being instantiated.
 */
package com.jalvivik.transaction;

/**
 * The Java side's view of transactions shared with .NET. Nothing in this program enables them,
 * so no call runs inside a transaction scope.
 */
public final class JavaTM {

	private JavaTM() {
	}

	public static boolean areTransactionsEnabled() {
		return false;
	}

	// whether the thread with this 16-byte id runs inside a transaction
	public static boolean isWithinTransactionScope(byte[] threadID) {
		return false;
	}
}
