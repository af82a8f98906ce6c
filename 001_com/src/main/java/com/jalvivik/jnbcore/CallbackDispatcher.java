/*
 * A blocking first-in, first-out queue of CallbackInfo, paired with one CallbackResultPool. Queued
 * calls and their results are matched by resultContext.
 */
package com.jalvivik.jnbcore;

import java.util.LinkedList;

/**
 * The Java-side queue of calls made on proxies of .NET listeners. SyncCallbackInvocationHandler
 * queues each call and waits in the result pool; the .NET side, calling this object through the
 * dispatcher, takes the calls with waitForCallback and reports each result with endCallback or
 * endCallbackException.
 */
public class CallbackDispatcher {
	private LinkedList queue = new LinkedList();
	private CallbackResultPool resultPool = new CallbackResultPool();

	public CallbackResultPool getCallbackResultPool() {
		return resultPool;
	}

	public void addToCallbackQueue(CallbackInfo info) {
		synchronized (queue) {
			queue.addLast(info);
			// Wakes every thread blocked in waitForCallback; any thread that finds the queue empty
			// again goes back to waiting.
			queue.notifyAll();
		}
	}

	/**
	 * Blocks until a call is queued and returns it.
	 */
	public CallbackInfo waitForCallback() throws InterruptedException {
		synchronized (queue) {
			// A loop and not an if, because another taker may empty the queue between the wake-up
			// and this check.
			while (queue.isEmpty())
				queue.wait();
			return (CallbackInfo) queue.removeFirst();
		}
	}

	public void endCallback(long resultContext, Object result) {
		// The pool drops results for an unknown context.
		resultPool.assignResult(new Long(resultContext), result, null);
	}

	public void endCallbackException(long resultContext, Throwable exception) {
		resultPool.assignResult(new Long(resultContext), null, exception);
	}
}
