/*
 * Keeps a single process-wide registry that gives each callback object a numeric ID and starts one
 * daemon listener thread per ID. The object-to-ID lookup goes through RefEqWrapper keys, so
 * registering the same object again returns its existing ID and starts no second thread.
 * Registration, and release of a callback, both synchronize on the registry table. Release stops
 * the listener and removes the entry from all three tables.
 */
package com.jalvivik.jnbcore;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class DotNetCallbackRegistry {

    private Hashtable registry;      // id to callback object
    private Map reverseRegistry;         // callback object to id
    private Hashtable listenerRegistry; // id to weak reference to the listener thread
    
    private static DotNetCallbackRegistry instance;

    static {
        instance = new DotNetCallbackRegistry();
    }
    
    private DotNetCallbackRegistry() {
        registry = new Hashtable();
        reverseRegistry = Collections.synchronizedMap(new HashMap());
        listenerRegistry = new Hashtable();
    }
    
    static DotNetCallbackRegistry getInstance() {
        return instance;
    }
    
    /**
     * The lookup and insertion happen under the lock, but the listener is started after the lock
     * is released. AsyncCallback objects get an AsyncDotNetCallbackListener, and all others get a
     * DotNetCallbackListener.
     */
    long registerCallback(Object theCallback) {
        long newID;
        Long result;
        synchronized(registry) {
            // only register once, obviously!
            result = (Long) reverseRegistry.get(new RefEqWrapper(theCallback));
            if (result != null)
                return result.longValue();
            
            newID = DotNetCallbackIDGenerator.getNewID();

            result = new Long(newID); 

            registry.put(result, theCallback);
            reverseRegistry.put(new RefEqWrapper(theCallback), result);
        }
        AbstractDotNetCallbackListener callbackListener;
        if (theCallback instanceof AsyncCallback)
            callbackListener = new AsyncDotNetCallbackListener(newID, theCallback);            
        else
            callbackListener = new DotNetCallbackListener(newID, theCallback);
        callbackListener.setName("JNB_DotNetCallbackThread");
        callbackListener.setDaemon(true);   // the background thread should not on its own keep the JVM running
        callbackListener.start();
        // Only a weak reference is kept, so this table alone does not keep the listener thread
        // object reachable.
        listenerRegistry.put(result, new WeakReference(callbackListener));

        return newID;
    }

    // deregister callback
    void releaseCallback(DelegateMarker theCallback) {
        synchronized(registry) {
            Long candidate = (Long) reverseRegistry.get(new RefEqWrapper(theCallback));
            if (candidate == null)
                return;
    
            AbstractDotNetCallbackListener theListener = (AbstractDotNetCallbackListener)((WeakReference)listenerRegistry.get(candidate)).get();
            theListener.terminate();
            reverseRegistry.remove(new RefEqWrapper(theCallback));
            registry.remove(candidate);
            listenerRegistry.remove(candidate);
        }
    }
}
