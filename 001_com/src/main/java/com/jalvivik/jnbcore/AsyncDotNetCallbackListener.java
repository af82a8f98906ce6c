/*
 * Adds nothing to DotNetCallbackListener; the constructor passes the callback ID and the callback
 * object through unchanged.
 */
package com.jalvivik.jnbcore;

/**
 * Listener thread for a callback that implements AsyncCallback. It is registered with the .NET
 * side as asynchronous, so .NET does not wait for its results; the calls themselves are taken and
 * run as for a synchronous callback.
 */
public class AsyncDotNetCallbackListener extends DotNetCallbackListener {

	public AsyncDotNetCallbackListener(long callbackID, Object theCallback) {
		super(callbackID, theCallback);
	}
}
