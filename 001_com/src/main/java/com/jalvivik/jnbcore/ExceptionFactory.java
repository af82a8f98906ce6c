package com.jalvivik.jnbcore;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**************************************************
Contains the method to throw a Java Exception.

This class holds the Exception factory and is
used when Exceptions are created from the
DotNet side of the JalviVik.
**************************************************/

public abstract class ExceptionFactory implements DebugConstants {
    private static Class[] paramClassArray = {InternalConstructorMarker.class, String.class, long.class};

    /**
     * If the object for this ID is still alive, that same instance is thrown, so catch blocks see
     * one object per .NET exception. The stored object must be a RuntimeException.
     */
    public static void throwException(JNBException errorMessage, Hashtable objMap) {
        long objID = errorMessage.getObjectID();
        WeakReference weakRef;
        Object theObj;
        // first check the object table for the exception, so we don't recreate it       
        if ((weakRef = DotNetObjectBase.objMap_get(new Long(objID))) != null) {
            // The weak reference may already be cleared by garbage collection. In that case
            // control falls through and a new instance is created.
            theObj = weakRef.get();
            if (theObj != null) {
                throw ((RuntimeException) theObj);
            }
        }

        throw (DotNetObjectBase.createInstance(errorMessage.getClassNameStr(), errorMessage.getObjectID()));
    } // throwException
}
