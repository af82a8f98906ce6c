/*
 * Obtains new callback IDs from the .NET side. The class is abstract with private constructors, so
 * its public entry is the static getNewID, which makes a no-argument longStaticCall on the .NET
 * type through getCurrentDotNetSideProxy and returns the long it yields.
 */
package com.jalvivik.jnbcore;

/**
 * This class generates IDs for callbacks.
 */
public abstract class DotNetCallbackIDGenerator extends DotNetObjectBase {
    private final String dotNetType = "com.jalvivik.jnbcore.DotNetCallbackIDGenerator";

    private DotNetCallbackIDGenerator(InternalConstructorMarker marker, String typeName) {
	super(marker, typeName);
    }

    private DotNetCallbackIDGenerator(InternalConstructorMarker marker, String typeName, long objectID) {
	super(marker, typeName, objectID);
    }

    /**
     * Return a new ID.
     * 
     * @return new callback ID
     */
    public static long getNewID() {
	Object[] args = {};
	// Stays 0 if throwException returns instead of throwing, so 0 is what a caller would then get.
	long val = 0;

	String[] javaTypes = {};

	Object[] newArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, args);

	try {
	    val = getCurrentDotNetSideProxy().longStaticCall("com.jalvivik.jnbcore.DotNetCallbackIDGenerator", "getNewID",
		    javaTypes, newArgs);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
    		throw (Error)e;
		else
    		throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}

	return val;
    }
}
