/*
 * Java-side proxy whose data lives in a .NET object. The public constructors build that object
 * remotely and register it, and each getter makes one virtual call on theObjID and converts the
 * reply to a Java type. Together the getters return the method name, the signature as a String
 * array, the argument values and a result context ID as a long.
 */
package com.jalvivik.jnbcore;

/**
 * This class is a Java-side proxy for DotNetCallbackInfo.
 *
 */
public class DotNetCallbackInfo extends DotNetObjectBase {

    /**
     * Name of the .NET type passed to construct; the base constructor receives a different string.
     */
    private final String dotNetType = "com.jalvivik.jnbcore.DotNetCallbackInfo";

    /**
     * Protected, so subclasses can reach them; neither calls construct.
     */
    protected DotNetCallbackInfo(InternalConstructorMarker marker, String typeName) {
	super(marker, typeName);
    }

    protected DotNetCallbackInfo(InternalConstructorMarker marker, String typeName, long objectID) {
	super(marker, typeName, objectID);
    }

    /**
     * Construct a new instance of DotNetCallbackInfo.
     */
    public DotNetCallbackInfo() {
    
	// Builds the remote object from empty arrays, handed to construct without convertArgsFromJava.
	super(marker, "com.jalvivik.jnbproxy.DotNetCallbackInfo");
	Object[] constructionArgs = {};
	String[] argDotNetTypes = {};

	try {
	    register(myDotNetSideProxy.construct(dotNetType, argDotNetTypes, constructionArgs));
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
	    	if ( e instanceof Error )
	    		throw (Error)e;
	    	else
	    		throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }

    public DotNetCallbackInfo(String method, String[] signature, Object[] arguments, long resultContextId) {
	super(marker, "com.jalvivik.jnbproxy.DotNetCallbackInfo");
	// Values pair by position with javaTypes; for method "run", signature {"int"}, arguments {3}
	// and context 9, the four values go out as System.String, System.String[], System.Object[] and
	// System.Int64.
	Object[] args = { method, signature, arguments, new Long(resultContextId) };

	String[] javaTypes = { "System.String", "System.String[]", "System.Object[]", "System.Int64" };

	Object[] newArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, args);

	try {
	    // Unlike the no-argument constructor, construct receives the converted arrays.
	    register(myDotNetSideProxy.construct(dotNetType, javaTypes, newArgs));
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
		throw (Error)e;
	else
		throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }

    public String getMethodName() {
	java.lang.Object method = null;
	Object[] args = {};
	String[] javaTypes = {};

	Object[] modifiedArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, args);

	try {
	    method = myDotNetSideProxy.objectVirtualCall(theObjID, "getMethodName", javaTypes, modifiedArgs);
	    return (java.lang.String) convertObjToJava(method, "java.lang.String", myDotNetSideProxy);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
		throw (Error)e;
	else
		throw (RuntimeException)e;
	    else {
		ExceptionFactory.throwException((JNBException) e, objMap);
		return null; // to keep the compiler happy
	    }
	}
    }

    public String[] getSignature() {
	java.lang.Object sig = null;
	Object[] args = {};
	String[] javaTypes = {};

	Object[] modifiedArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, args);

	try {
	    // Unlike the other getters, this conversion is given no proxy; "[Ljava.lang.String;" is
	    // the JVM name of String[], which allows the cast.
	    sig = myDotNetSideProxy.objectVirtualCall(theObjID, "getSignature", javaTypes, modifiedArgs);
	    // qualify the type that we pass back in
	    return (java.lang.String[]) convertObjToJava(sig, "[Ljava.lang.String;");
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
		throw (Error)e;
	else
		throw (RuntimeException)e;
	    else {
		ExceptionFactory.throwException((JNBException) e, objMap);
		return null; // to keep the compiler happy
	    }
	}
    }

    public Object[] getArguments() {
	java.lang.Object args = null;
	Object[] javaArgs = {};
	String[] javaTypes = {};

	Object[] modifiedArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, javaArgs);

	try {
	    // "[Ljava.lang.Object;" is the JVM name of Object[], and the proxy is passed along to the
	    // conversion.
	    args = myDotNetSideProxy.objectVirtualCall(theObjID, "getArguments", javaTypes, modifiedArgs);
	    // because the return type is Object[]
	    return (java.lang.Object[]) convertObjToJava(args, "[Ljava.lang.Object;", myDotNetSideProxy);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
		throw (Error)e;
	else
		throw (RuntimeException)e;
	    else {
		ExceptionFactory.throwException((JNBException) e, objMap);
		return null; // to keep the compiler happy
	    }
	}

    }

    public long getResultContext() {
	long val = 0;
	Object[] args = {};
	String[] javaTypes = {};

	Object[] newArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, args);

	try {
	    // longVirtualCall yields a primitive long directly, so no convertObjToJava step is needed
	    // before val is returned.
	    val = myDotNetSideProxy.longVirtualCall(theObjID, "getResultContext", javaTypes, newArgs);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
		throw (Error)e;
	else
		throw (RuntimeException)e;
	    else {
		ExceptionFactory.throwException((JNBException) e, objMap);
		return 0; // to keep the compiler happy
	    }
	}

	return val;
    }
}
