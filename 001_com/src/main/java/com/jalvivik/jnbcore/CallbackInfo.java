/*
 * All fields are set once by the constructor. The arrays are stored and returned as passed,
 * without copying, so every holder of them sees the same contents.
 */
package com.jalvivik.jnbcore;

/**
 * One call made on a Java proxy of a .NET listener, queued for the .NET side to carry out.
 */
public class CallbackInfo {
	private String methodName;
	private String[] signature;
	private Object[] arguments;
	/**
	 * Matches the Long id from CallbackResultPool.addToPool that the caller is waiting on.
	 */
	private long resultContext;

	/**
	 * @param resultContext the CallbackResultPool id under which the result is awaited
	 */
	public CallbackInfo(String methodName, String[] signature, Object[] arguments, long resultContext) {
		this.methodName = methodName;
		this.signature = signature;
		this.arguments = arguments;
		this.resultContext = resultContext;
	}

	public String getMethodName() {
		return methodName;
	}

	public String[] getSignature() {
		return signature;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public long getResultContext() {
		return resultContext;
	}
}
