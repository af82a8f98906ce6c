/*
 * Drives callbacks from the .NET side through a Java proxy object. The public constructor asks the
 * .NET-side proxy to construct the dispatcher and registers what comes back. waitForCallback makes
 * a remote call and turns its reply into a DotNetCallbackInfo, and the endCallback overloads send
 * a result back tagged with a context ID. Every remote call goes through myDotNetSideProxy with an
 * array of .NET type names and the matching arguments, and each call handles failures the same
 * way.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.clientTransports.ClientTransportException;

/**
 * Handles callbacks from the .NET side.
 */
public class DotNetCallbackDispatcher extends DotNetObjectBase implements MessageKeys {

    /**
     * Type name handed to construct as the .NET type to instantiate; the base constructor is given
     * a different string.
     */
    private final String dotNetType = "com.jalvivik.jnbcore.DotNetCallbackDispatcher";
    /**
     * Checked exception thrown by waitForCallback when this proxy is already disposed, so callers
     * can tell that case apart from remote failures.
     */
    static class CallbackDisposedException extends Exception {}

    /**
     * Both private constructors pass straight to the base class and make no construct call, unlike
     * the public constructor; the second form also forwards an object ID.
     */
    private DotNetCallbackDispatcher(InternalConstructorMarker marker, String typeName) {
	super(marker, typeName);
    }

    private DotNetCallbackDispatcher(InternalConstructorMarker marker, String typeName, long objectID) {
	super(marker, typeName, objectID);
    }

    /**
     * Construct a new instance of DotNetCallbackDispatcher.
     *
     * @param objID id passed to the .NET-side constructor
     */
    public DotNetCallbackDispatcher(long objID) {


	super(marker, "com.jalvivik.jnbproxy.DotNetCallbackDispatcher");
	// The argument is boxed and paired by position with its .NET type name; for objID 5, construct
	// receives {Long 5} and {"System.Int64"}.
	Object[] constructionArgs = {
		new Long(objID)
	};

	String[] argDotNetTypes = {
		"System.Int64"
	};

	try {
	    // Whatever construct returns is passed to register; here the arrays go in unconverted,
	    // while the method calls below run convertArgsFromJava first.
	    register(myDotNetSideProxy.construct(dotNetType, argDotNetTypes, constructionArgs));
	    return;
	} catch (Throwable e) {
	    // Failure handling shared by every remote call here: an Error is rethrown as is, any other
	    // non-JNBException is cast to RuntimeException and rethrown, and a JNBException goes to
	    // ExceptionFactory.throwException together with objMap.
	    if (!(e instanceof JNBException))
	    	if ( e instanceof Error )
	    		throw (Error)e;
	    	else
	    		throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);

	}
    }

    /**
     * Sends a no-argument killCallback call to this object's .NET side; the empty type and
     * argument arrays still pass through convertArgsFromJava first.
     */
    public void killCallback() {
	String[] javaTypes = new String[] {};
    	
	Object[] modifiedArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, new Object[] {});

	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "killCallback", javaTypes, modifiedArgs);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
	    	if ( e instanceof Error )
	    		throw (Error)e;
	    	else
	    		throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	} 
    }

    /**
     * Fetches the next callback description from the .NET side, declaring the internal and
     * disposed cases as checked exceptions.
     */
    public DotNetCallbackInfo waitForCallback()  throws JNBInternalException, CallbackDisposedException {
	java.lang.Object callbackInfo = null;
	String[] javaTypes = new String[] {};

	// Checked before any conversion or remote call, so a disposed dispatcher fails with
	// CallbackDisposedException without sending anything.
	if ( this.isDisposed() )
	    throw new CallbackDisposedException();

	Object[] modifiedArgs = DotNetObjectBase.convertArgsFromJava(javaTypes, new Object[] {});

	try {
	    // The raw reply is converted by convertObjToJava, given the target Java type name and this
	    // proxy, and then cast to DotNetCallbackInfo.
	    callbackInfo = myDotNetSideProxy.objectVirtualCall(theObjID, "waitForCallback", javaTypes, modifiedArgs);
	    // note, not called if an exception is thrown
	    return (DotNetCallbackInfo)convertObjToJava(callbackInfo, "com.jalvivik.jnbcore.DotNetCallbackInfo", myDotNetSideProxy);
	} catch (Throwable e) {
	    // Non-JNBException failures are sorted further than elsewhere: JNBInternalException passes
	    // through, a ClientTransportException becomes a DotNetSideException carrying a message
	    // looked up by key, an Error is rethrown, and anything else has its class printed to
	    // standard output before being rethrown as RuntimeException.
	    if (!(e instanceof JNBException)) {
	    	if ( e instanceof JNBInternalException  )
	    	     throw (JNBInternalException)e;
	    	if ( e instanceof ClientTransportException ) 
	    	     throw new DotNetSideException(Messages.getString("DOTNETCALLBACKDISPATCHER_WAITFORCALLBACK"));
	        if ( e instanceof Error )
	    	     throw (Error)e;
	    	System.out.println(e.getClass());
	        throw (RuntimeException) e;
	    } else {
		ExceptionFactory.throwException((JNBException) e, objMap);
		return null; 	// to keep the compiler happy
	    }
	}
    }

    // version for returning int
    public void endCallback(long contextID, int result) {
	// Each endCallback overload sends the context ID as System.Int64 and the result under the .NET
	// type matching its Java type, all to the same remote method name; for contextID 42 and int 7
	// the call gets {Long 42, Integer 7} with {"System.Int64", "System.Int32"}.
	Object[] args = { new Long(contextID), new Integer(result) };
	String[] javaTypes = { "System.Int64", "System.Int32" };

	// The converted array replaces args, so the remote call receives what convertArgsFromJava
	// produced, not the boxed originals.
	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
	    	if ( e instanceof Error )
	    		throw (Error)e;
	    	else
	    		throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }
    
    // version for returning a short int
    public void endCallback(long contextID, short result) {
	// Java short and System.Int16 are both 16-bit signed, covering -32768 to 32767.
	Object[] args = { new Long(contextID), new Short(result) };
	String[] javaTypes = { "System.Int64", "System.Int16" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }
    
    // version for returning long
    public void endCallback(long contextID, long result) {
	// Context ID and result are both sent as System.Int64, so the type array holds that name
	// twice.
	Object[] args = { new Long(contextID), new Long(result) };
	String[] javaTypes = { "System.Int64", "System.Int64" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }

    // version for returning float
    public void endCallback(long contextID, float result) {
	// Java float and System.Single are both 32-bit IEEE 754 types.
	Object[] args = { new Long(contextID), new Float(result) };
	String[] javaTypes = { "System.Int64", "System.Single" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }
    
    // version for returning double
    public void endCallback(long contextID, double result) {
	// Java double and System.Double are both 64-bit IEEE 754 types.
	Object[] args = { new Long(contextID), new Double(result) };
	String[] javaTypes = { "System.Int64", "System.Double" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }
    
    // version for returning char
    public void endCallback(long contextID, char result) {
	// Java char and System.Char are both 16-bit UTF-16 code units.
	Object[] args = { new Long(contextID), new Character(result) };
	String[] javaTypes = { "System.Int64", "System.Char" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }

    // version for returning byte
    public void endCallback(long contextID, byte result) {
	// Java byte is signed, so it is paired with System.SByte (-128 to 127) rather than the
	// unsigned System.Byte; a byte of -1 is sent as -1.
	Object[] args = { new Long(contextID), new Byte(result) };
	String[] javaTypes = { "System.Int64", "System.SByte" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }
    
    // version for returning boolean
    public void endCallback(long contextID, boolean result) {
	Object[] args = { new Long(contextID), new Boolean(result) };
	String[] javaTypes = { "System.Int64", "System.Boolean" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }
    
    // version for returning String
    public void endCallback(long contextID, String result) {
	// The String goes into args without boxing; a null result is handed to convertArgsFromJava as
	// null.
	Object[] args = { new Long(contextID), result };
	String[] javaTypes = { "System.Int64", "System.String" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}

    }

    // version for returning Object
    public void endCallback(long contextID, Object result) {
	// The result goes out under the general System.Object type name, leaving its representation to
	// convertArgsFromJava.
	Object[] args = { new Long(contextID), result };
	String[] javaTypes = { "System.Int64", "System.Object" };

	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
	try {
	    myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
	} catch (Throwable e) {
	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
	    ExceptionFactory.throwException((JNBException) e, objMap);
	}
    }


    // version for returning an exception
     public void endCallbackException(long contextID, Object result) {

        // normally this is an exception
        if ( !(result instanceof DotNetObjectBase))
        	throw new DotNetSideException(Messages.getString("DOTNETCALLBACKDISPATCHER_ENDCALLBACKEXCEPTION")+" "+result.getClass().getName());
        
 	// Reached only when result is a DotNetObjectBase, since any other type made the check above
 	// throw a DotNetSideException naming its class; the call then matches the Object overload,
 	// sending result to the same endCallback remote method as its second argument.
 	Object[] args = { new Long(contextID), result };
 	String[] javaTypes = { "System.Int64", "System.Object" };

 	args = DotNetObjectBase.convertArgsFromJava(javaTypes, args);
 	try {
 	   myDotNetSideProxy.voidVirtualCall(theObjID, "endCallback", javaTypes, args);
 	} catch (Throwable e) {
 	    if (!(e instanceof JNBException))
		if ( e instanceof Error )
			throw (Error)e;
		else
			throw (RuntimeException)e;
 	    ExceptionFactory.throwException((JNBException) e, objMap);
 	}
     }


}
