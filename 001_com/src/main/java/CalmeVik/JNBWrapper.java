/*
 * Acts as the Java-side handle for one .NET object of type CalmeVik.JNBWrapper: the public
 * constructor creates that object remotely from one System.Object argument and registers the
 * returned ID, and doForm, undoForm and releaseThreads then each forward a void virtual call,
 * named by method and .NET parameter types, against that ID. All four share the same failure
 * routing: a JNBException is handed to ExceptionFactory together with objMap, an Error is rethrown
 * unchanged, and any other Throwable is rethrown as a RuntimeException.
 */
package CalmeVik;

/**
 * Java proxy for the .NET type CalmeVik.JNBWrapper. Every call is forwarded through
 * myDotNetSideProxy, using the object ID registered when the object was constructed.
 */
public class JNBWrapper extends com.jalvivik.jnbcore.DotNetObjectBase {
    
    private final String dotNetType = "CalmeVik.JNBWrapper";
    
    /**
     * Hands the marker and type name to the base class without creating a remote object, unlike
     * the public constructor.
     */
    protected JNBWrapper(com.jalvivik.jnbcore.InternalConstructorMarker marker, String type) {
        super(marker,type);
    }
    
    /**
     * Variant that also passes the base class an existing object ID.
     */
    protected JNBWrapper(com.jalvivik.jnbcore.InternalConstructorMarker marker, String type, long objID) {
        super(marker,type,objID);
    }
    
    public JNBWrapper(java.lang.Object arg0) {
        super(marker, "CalmeVik.JNBWrapper");
        // argTypes and args are parallel arrays; slot 0 declares arg0 as System.Object on the .NET
        // side.
        String[] argTypes = new String[1];
        argTypes[0] = "System.Object";
        java.lang.Object[] args = convertArgsFromJava(argTypes, new java.lang.Object[] {arg0});
        try {
            com.jalvivik.jnbcore.JNBDotNetObjID ourID = myDotNetSideProxy.construct(dotNetType, argTypes,args);
            // Registration must follow a successful construct, since the call methods address the
            // object through theObjID.
            register(ourID);
        } catch (java.lang.Throwable theException) {
            if (theException instanceof com.jalvivik.jnbcore.JNBException)
                com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) theException, objMap);
            else if (theException instanceof java.lang.Error)
                throw (java.lang.Error) theException;
            else
                throw (java.lang.RuntimeException) theException;
        }
        
    }
    
    public void doForm(long arg0) {
        try {
            // The Java long is boxed as a Long and declared as System.Int64, both 64-bit, so no
            // value is narrowed.
            myDotNetSideProxy.voidVirtualCall (theObjID, "doForm", new String[] {"System.Int64"}, new Object[] {new Long(arg0)});
        } catch (java.lang.Throwable theException) {
            if (theException instanceof com.jalvivik.jnbcore.JNBException)
                com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) theException, objMap);
            else if (theException instanceof java.lang.Error)
                throw (java.lang.Error) theException;
            else
                throw (java.lang.RuntimeException) theException;
        }
        
    }

    public void undoForm() {
        try {
            // Empty type and argument arrays select the parameterless undoForm.
            myDotNetSideProxy.voidVirtualCall (theObjID, "undoForm", new String[] {}, new Object[] {});
        } catch (java.lang.Throwable theException) {
            if (theException instanceof com.jalvivik.jnbcore.JNBException)
                com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) theException, objMap);
            else if (theException instanceof java.lang.Error)
                throw (java.lang.Error) theException;
            else
                throw (java.lang.RuntimeException) theException;
        }
    }
    
    public void releaseThreads() {
        try {
            myDotNetSideProxy.voidVirtualCall (theObjID, "releaseThreads", new String[] {}, new Object[] {});
        } catch (java.lang.Throwable theException) {
            if (theException instanceof com.jalvivik.jnbcore.JNBException)
                com.jalvivik.jnbcore.ExceptionFactory.throwException((com.jalvivik.jnbcore.JNBException) theException, objMap);
            else if (theException instanceof java.lang.Error)
                throw (java.lang.Error) theException;
            else
                throw (java.lang.RuntimeException) theException;
        }
    }
}
