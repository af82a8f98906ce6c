/*
 * Wraps a .NET exception object on the Java side and reads its Message and StackTrace properties
 * from the .NET side by calling a no-argument property getter. A failure from the bridge is passed
 * to ExceptionFactory with objMap if it is a JNBException; Errors and other throwables are thrown
 * again as they are. toString puts the .NET type name before the message.
 */
package com.jalvivik.jnbcore;

public class DotNetClassNotFoundException extends DotNetObjectBase {
    private final String dotNetType = "com.jalvivik.jnbcore.DotNetClassNotFoundException";

    protected DotNetClassNotFoundException(InternalConstructorMarker theMarker, String classTypeStringName) {
        super(theMarker, classTypeStringName);
    }

    protected DotNetClassNotFoundException(InternalConstructorMarker theMarker, String classTypeStringName, long id) {

        super(theMarker, classTypeStringName, id);
    }

	public String getMessage() {
	    String[] signature = new String[0];
	    Object[] convertedArgs = new Object[0];
	    // The signature and arguments are empty because the Message property takes no parameters.
	    convertedArgs = convertArgsFromJava(signature, convertedArgs);
	    
	    try {
	        return (String) myDotNetSideProxy.getObjectInstanceProperty(theObjID, "Message","System.String", signature, convertedArgs);
	    } catch (Throwable theExcep) {
            if (theExcep instanceof JNBException)
                ExceptionFactory.throwException((JNBException) theExcep, objMap);  
            else if (theExcep instanceof Error)
                throw (Error) theExcep;
            else 
                throw (RuntimeException) theExcep;
	    }
	    // Reached only if ExceptionFactory.throwException returns without throwing.
	    return null;
	}

	/**
	 * Prints the .NET stack trace string to standard output rather than printing a Java stack
	 * trace.
	 */
	public void printStackTrace() {
        String[] signature = new String[0];
        Object[] convertedArgs = new Object[0];
        convertedArgs = convertArgsFromJava(signature, convertedArgs);
        String theMess;
        try {
            // The property value is converted to a Java String through the "Ljava.lang.String;"
            // descriptor before printing.
            theMess = (String) convertObjToJava(myDotNetSideProxy.getObjectInstanceProperty(theObjID, "StackTrace","System.String", signature, convertedArgs), "Ljava.lang.String;");
            System.out.println(theMess);
        } catch (Throwable theExcep) {
            if (theExcep instanceof JNBException)
                ExceptionFactory.throwException((JNBException) theExcep, objMap);  
            else if (theExcep instanceof Error)
                throw (Error) theExcep;
            else 
                throw (RuntimeException) theExcep;
        }
	}

	public String toString() {
		return dotNetType + ": " + getMessage();
	}
}
