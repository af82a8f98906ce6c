package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.dgc.VMID;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hands out JNBObjIDs for objects and maps them back, counts references, and removes unreferenced
 * objects after a delay on a background thread.
 */
public final class ObjectRegistry implements DebugConstants
{
    /**
     A non-zero number derived from a VMID that remains constant for this VM.
     */
    static long vmid;
    
    /**
     A unique ID for an object in this VM.
     */
    private static long objIDCounter;
    /**
     * Guards objIDCounter and also the check-then-insert sequence in registerObject, so one object
     * never gets two IDs.
     */
    private static Object objIDCounterLock;
    
    /**
     Map from JNBObjID to an objects
     */
    private static Hashtable objIDMap;
    
    /**
     Map from an object to a JNBObjID
     */
    private static Hashtable revObjIDMap;
    
    /**
     Used in releasing process.
     */
    private static Vector doNow, doSoon, doLater;
    
    /**
     Used to synchronize with Releaser.
     */
    private static Object vectorLock;
    
    /**
     Objects that are queued to be put back into the registry.
     */
    private static Hashtable addNow;
    
    /**
     Used to synchronize access to Releaser's addNow table.
     */
    private static Object addNowLock;
    
    /**
     Time between releasing objects.  JavaSideProperties['javaSide.releaseDelay']
     */
    static long releaserDelay;
    private static ReleaserThread releaser;
    
    static
    {
        // hashCode() is an int, widened here, so vmid always fits in 32 bits.
        vmid = (new VMID()).hashCode();
        
        // Avoid a vmid of zero.
        
        while (vmid == 0) vmid = (new VMID()).hashCode();
        
        // Puts vmid in the high bits so IDs from different VMs differ; e.g. vmid 1 gives a first
        // ID of 2147483648. The low 31 bits leave about 2^31 IDs before the count reaches the
        // range of vmid + 1.
        objIDCounter = vmid << 31;
        
        objIDCounterLock = new Object();
        
        objIDMap = new Hashtable();
        revObjIDMap = new Hashtable();
        
        doNow = new Vector();
        doSoon = new Vector();
        doLater = new Vector();
        
        vectorLock = new Object();
        
        addNow = new Hashtable();
        addNowLock = new Object();
        
        // get deferred release timer value
        
        String releaseDelay;
        
        try
        {
            // Delay lookup order is the properties file, then the system property, then the
            // default "2000". Every branch falls back to 30000 ms when the value is not a valid
            // long.
            if (JavaSideProperties.isPropsFileSet())
            {
                JavaSideProperties props = JavaSideProperties.getInstance();
                releaseDelay = props.getProperty(PropertiesConstants.JSIDE_RELEASEDLAY);

                if (releaseDelay == null) releaseDelay = 
                    System.getProperty(PropertiesConstants.JSIDE_RELEASEDLAY,PropertiesConstants.JSIDE_RELEASEDLAY_DEFAULT);
                
                try
                {
                    releaserDelay = Long.parseLong(releaseDelay);
                } 
                catch (NumberFormatException nfe)
                {
                    releaserDelay = 30000L;
                }
            }
            else
            {
                releaseDelay = System.getProperty(PropertiesConstants.JSIDE_RELEASEDLAY,PropertiesConstants.JSIDE_RELEASEDLAY_DEFAULT);
                
                try
                {
                    releaserDelay = Long.parseLong(releaseDelay);
                } 
                catch (NumberFormatException nfe)
                {
                    releaserDelay = 30000L;
                }
            }
        }
        catch (JavaSidePropertiesException e)
        {
            releaseDelay = System.getProperty(PropertiesConstants.JSIDE_RELEASEDLAY,PropertiesConstants.JSIDE_RELEASEDLAY_DEFAULT);
            
            try
            {
                releaserDelay = Long.parseLong(releaseDelay);
            } 
            catch (NumberFormatException nfe)
            {
                releaserDelay = 30000L;
            }
        }
        
        // Started during class initialization; it is a daemon thread, so it never keeps the JVM
        // alive.
        releaser = new ReleaserThread(releaserDelay);
        
        releaser.start();
        
        
        // These fields are declared below this block without initializers, so the values assigned
        // here are kept.
        emptyClasses = new Class[0];
        emptyObjects = new Object[0];
    }
    
    private static Class[] emptyClasses;
    private static Object[] emptyObjects;

    public static class SingletonRegistrationException extends Exception
    {
        // thrown by registerSingletonObject()
    }
    
    /**
     * Create and register a singleton object using the factory method.
     * @param   singletonClassName          name of class for the object we wish to create
     * @param   singletonFactoryMethodName  the name of the method used to create the singleton
     * @param   objID                       objID of this singleton
     * @throws  SingletonRegistrationException
     */

    static void createAndRegisterSingleton(String singletonClassName, String singletonFactoryMethodName, int objID)
    throws SingletonRegistrationException
    {
        try
        {
            Class singletonClass = ClassHelper.forName(singletonClassName);
            Method factoryMethod = singletonClass.getMethod(singletonFactoryMethodName, emptyClasses);
            Object singletonObject = factoryMethod.invoke(null, emptyObjects);
            registerSingletonObject(singletonObject, objID);
        }
        catch (java.lang.ClassNotFoundException cnfe)
        {
            throw new SingletonRegistrationException();
        }
        catch (NoSuchMethodException nsme)
        {
            throw new SingletonRegistrationException();
        }
        catch (InvocationTargetException ite)
        {
            throw new SingletonRegistrationException();
        }
        catch (IllegalAccessException iae)
        {
            throw new SingletonRegistrationException();
        }
    }
    
    /**
     * Register an object in this registry.
     * @param o the object to register
     * @param objID the identifier under which the object is to be registered
     * 
     * The function also registers the class with ClassRegistry.
     */
    
    private static void registerSingletonObject(Object o, long objID)
    throws SingletonRegistrationException
    {
        if( (o == null) ||
            (o instanceof String) ||
            o.getClass().isArray() )
            throw new SingletonRegistrationException();

        
        Class theClass = o.getClass();
        String className = theClass.getName();
        JNBObjID jid = new JNBObjID(objID, className);
        
        ClassRegistry.registerClass(className, theClass);
        
        objIDMap.put(jid, new ReferenceCountWrapper(o));
        revObjIDMap.put(new EqWrapper(o), jid);

        return;
    }
    
    /**
     * Register an object in this registry.
     * @param       o the object to register
     * @param       forever if true, enums and arrays of enums are returned as they are
     * @return      If o is null or a string, then o.  If o is an array of a complex type, then a
     *              JNBArrayWrapper.  If o is of a by-value class, then a JNBValueObject.
     *              Otherwise, a JNBObjID corresponding to o.
     */
    
    public static Object registerObject(Object o, boolean forever)
    {
        if( o == null )
        {
            return o;
        }
        else if( o instanceof String )
        {
            return o;
        }
        
        else if (forever && EnumInfo.isEnum(o.getClass()))
        {
            return o;
        }
        else if( o instanceof DotNetWrapper )
        {
            return registerObject(((DotNetWrapper) o).getWrappedValue(),forever);
        }
        else if( o.getClass().isArray() )
        {
            Object returnVal = null;
            
            ComponentInfo compInfo = getComponentInfo(o);
            Class baseType = compInfo.baseType;
            
            // Arrays of primitives, of Strings, or of enums when forever is set are returned
            // unchanged. All other arrays are copied element by element.
            boolean complexType =
                ! ( baseType.isPrimitive() || baseType == String.class || 
                (forever && EnumInfo.isEnum(baseType)) );
            
            if( !complexType )
            {
                return o; // process array just like any other object
            }
            else
            {
                String arrayClassName, elementClassName;
                
                arrayClassName = o.getClass().getName();
                
                // Builds the element type of the Object-typed copy. For "[[Lcom.x.Foo;", subName
                // is "[Lcom.x.Foo;" and the element type becomes "[Ljava.lang.Object;", so the
                // copy is an Object[][] of the same length.
                String subName = arrayClassName.substring(1);
                
                if( subName.charAt(0) != '[' )
                {
                    elementClassName = "java.lang.Object";
                }
                else
                {
                    int ind = subName.indexOf('L');
                    
                    elementClassName = subName.substring(0,ind + 1) + "java.lang.Object;";
                }
                
                
                // create identically-sized array of Object
                
                int length = Array.getLength(o);
                Class el = null;
                try
                {
                  el = ClassRegistry.getClass(elementClassName,Thread.currentThread().getContextClassLoader());
                }
                catch (java.lang.ClassNotFoundException c) {}
                
                Object newArray = Array.newInstance(el,length);
                
                // fill in the values in the new array
                
                for( int i = 0; i < length; i++ )
                {
                    // Each element is registered recursively. Nested wrappers are unwrapped so
                    // only the outermost array carries its original class name.
                    Object newValue = registerObject(Array.get(o,i),forever);
                    
                    // replace array wrapper with array
                    
                    if( newValue instanceof JNBArrayWrapper )
                    {
                        newValue = ((JNBArrayWrapper) newValue).getArray();
                    }
                    
                    Array.set(newArray,i,newValue);
                }
                
                if( arrayClassName != null )
                {
                    returnVal = new JNBArrayWrapper(arrayClassName, newArray);
                }
                else
                {
                    returnVal = newArray;
                }
                
                return returnVal;
            }
        }
        else
        {
            // By-value objects are copied into a JNBValueObject and get no ID.
            if( ClassRegistry.isByValueClass(o.getClass()) )
            {
                boolean isBeanClass;
                
                if( ClassRegistry.isJavaBeanClass(o.getClass()) )
                    isBeanClass = true;
                else
                    isBeanClass = false;
                
                return new JNBValueObject(o,isBeanClass);
            }
            else // process and create JNBObjID
            {
                // Lock order is objIDCounterLock, then vectorLock. Any code that nests both must
                // take them in this order.
                synchronized( objIDCounterLock )
                {
                    // check if object is already registered
                    
                    synchronized (vectorLock)
                    {
                        JNBObjID jid;
                        
                        // Returning an existing ID cancels any pending release but does not
                        // increment the count, and the name carries no asterisk.
                        if( (jid =
                            (JNBObjID) revObjIDMap.get(new EqWrapper(o)) ) != null )
                        {
                            // remove object from Releaser's delete queue
                            
                            removeFromReleaseQueue(jid);
                            
                            return jid;
                        }
                    }
                    
                    // create objID for new object
                    
                    long objID;
                    // Post-increment, so the first ID handed out is vmid << 31 itself.
                    objID = objIDCounter++;
                    
                    Class theClass;
                    
                    theClass = o.getClass();
                    
                    String className = theClass.getName();
                    
                    // A new object's count is raised to 1 by the addReferenceCount call below.
                    JNBObjID jid = new JNBObjID(objID, className);
                    
                    ClassRegistry.registerClass(className, theClass);
                    
                    objIDMap.put(jid, new ReferenceCountWrapper(o));
                    revObjIDMap.put(new EqWrapper(o), jid);
                    
                    // add the initial reference
                    
                    addReferenceCount(new Long(objID));
                    
                    // add asterisk to name to indicate that this is a new class
                    
                    jid = new JNBObjID(objID, "*" + className);
                    
                    // Only the returned copy carries the asterisk; the map key keeps the plain
                    // name. com.x.Foo is sent as *com.x.Foo on first registration only.
                    return jid;
                }
            }
        }
    }
    
    /**
     * Gets the object corresponding to a JNBObjID from this registry.
     * @param jid the JNBObjID
     * @return the object corresponding to jid
     */
    
    public static Object getObjectFromID(String jid)
    {
        JNBObjID objID = new JNBObjID(jid, null);
        
        if( objID.isNull() ) return null;
        
        synchronized (vectorLock)
        {
            // if value is in the current registry, get it
            
            Object o = objIDMap.get(objID);
            
            if( o == null )
            {
                // if value not in current registry, look for it in Releaser's queues
                // and remove from queue if found
                
                ReferenceCountWrapper ro = retrieveFromReleaseQueue(objID);
                
                if( ro == null )
                    return null;
                
                return ro.getObject();
            }
            
            ReferenceCountWrapper ro = (ReferenceCountWrapper) o;
            o = ro.getObject();
            
            removeFromReleaseQueue(objID);
            
            return o;
        }
    }
    
    /**
     * Gets the object corresponding to a JNBObjID from this registry.
     * @param jid the JNBObjID
     * @return the object corresponding to jid
     */
    
    public static Object getObjectFromID(Long jid)
    {
        JNBObjID objID = new JNBObjID(jid, null);
        
        if( objID.isNull() ) return null;
        
        synchronized (vectorLock)
        {
            // if value is in the current registry, get it
            
            Object o = objIDMap.get(objID);
            
            if( o == null )
            {
                // if value not in current registry, look for it in Releaser's queues
                // and remove from queue if found
                
                ReferenceCountWrapper ro = retrieveFromReleaseQueue(objID);
                
                if( ro == null )
                    return null;
                
                return ro.getObject();
            }
            
            ReferenceCountWrapper ro = (ReferenceCountWrapper) o;
            o = ro.getObject();
            
            removeFromReleaseQueue(objID);
            
            return o;
        }
    }
    
    /**
     * Same lookup as the other overloads, for an already-built JNBObjID.
     */
    public static Object getObjectFromID(JNBObjID objID)
    {
        if( objID.isNull() ) return null;
        
        synchronized (vectorLock)
        {
            // if value is in the current registry, get it
            
            Object o = objIDMap.get(objID);
            
            if( o == null )
            {
                // if value not in current registry, look for it in Releaser's queues
                // and remove from queue if found
                
                ReferenceCountWrapper ro = retrieveFromReleaseQueue(objID);
                
                if( ro == null )
                    return null;
                
                return ro.getObject();
            }
            
            ReferenceCountWrapper ro = (ReferenceCountWrapper) o;
            o = ro.getObject();
            
            removeFromReleaseQueue(objID);
            
            return o;
        }
    }
    
    // increment refCount for the object
    
    public static void addReferenceCount(String jid)
    {
        JNBObjID objID = new JNBObjID(jid, null);
        
        ReferenceCountWrapper refWrapper = (ReferenceCountWrapper) objIDMap.get(objID);
        
        if( refWrapper == null )
        {
            refWrapper = retrieveFromReleaseQueue(objID);
        }
        
        if( refWrapper == null )
        {
            return;
        }
        
        synchronized( refWrapper )
        {
            refWrapper.incrementRefCount();
            
            while (removeFromReleaseQueue(objID));
        }
    }
    
    public static void addReferenceCount(Long jid)
    {
        JNBObjID objID = new JNBObjID(jid, null);
        
        ReferenceCountWrapper refWrapper = (ReferenceCountWrapper) objIDMap.get(objID);
        
        if( refWrapper == null )
        {
            refWrapper = retrieveFromReleaseQueue(objID);
        }
        
        if( refWrapper == null )
        {
            return;
        }
        
        synchronized( refWrapper )
        {
            refWrapper.incrementRefCount();
            
            while (removeFromReleaseQueue(objID));
        }
    }
    
    
    /**
     * An unknown ID is ignored. At zero or below, the ID is only queued; a lookup or
     * re-registration before the releaser runs cancels the removal.
     */
    public static void unregisterObject(String jid) throws Exception
    {
        JNBObjID objID = new JNBObjID(jid, null);
        
        ReferenceCountWrapper refWrapper = (ReferenceCountWrapper) objIDMap.get(objID);
        
        if( refWrapper == null )
        {
            return;
        }
        
        synchronized( refWrapper )
        {
            refWrapper.decrementRefCount();
            
            if( refWrapper.noMoreReferences() )
            {
                queueForRelease(objID);
            }
        }
        
        // we've decremented the reference count, so yield and let the
        // ReleaserThread run if it's going to run.
        
        Thread.yield();
    }
    
    public static void unregisterObject(Long jid) throws Exception
    {
        JNBObjID objID = new JNBObjID(jid, null);
        
        ReferenceCountWrapper refWrapper = (ReferenceCountWrapper) objIDMap.get(objID);
        
        if( refWrapper == null )
        {
            return;
        }
        
        synchronized( refWrapper )
        {
            refWrapper.decrementRefCount();
            
            if( refWrapper.noMoreReferences() )
            {
                queueForRelease(objID);
            }
        }
        
        // we've decremented the reference count, so yield and let the
        // ReleaserThread run if it's going to run.
        
        Thread.yield();
    }
    
    /**
     * This method returns _only_ the JNBObjID corresponding to object.  It will not return a
     * JNBValueObject or JNBArrayWrapper.  Use registerObject() if you want a wrapper for that.
     */
    
    public static JNBObjID getObjectID(Object object)
    {
        return (JNBObjID) registerObject(object,true);
    }

    /**
     * Returns the number of dimensions and the base type of an array.
     */
    
    private static ComponentInfo getComponentInfo(Object array)
    {
        byte numDimensions = 0;
        
        Class arrayType;
        Class baseType;
        
        arrayType = array.getClass();
        baseType = arrayType;

        while( arrayType.isArray() )
        {
            numDimensions++;

            baseType = baseType.getComponentType();

            arrayType = baseType;
        }

        return new ComponentInfo(numDimensions, baseType);
    }
    
    /**
     * Queue an object for later removal from the registry.
     * @param objID the JNBObjID
     */
    
    private static void queueForRelease(JNBObjID objID)
    {
        synchronized (vectorLock)
        {
            doLater.add(objID);
        }
    }
    
    /**
     * Remove an object from the ObjectRegistry release queue and put it back in the registry.
     * @param objID the JNBObjID
     * @return the object corresponding to objID, or null if there is no object
     */
    
    private static ReferenceCountWrapper retrieveFromReleaseQueue(JNBObjID objID)
    {
        int ind;
        ReferenceCountWrapper refWrapper = null;
        
        synchronized (vectorLock)
        {
            if ((ind = doNow.indexOf(objID)) != -1)
                doNow.remove(ind);
            else if ((ind = doSoon.indexOf(objID)) != -1)
                doSoon.remove(ind);
            else if ((ind = doLater.indexOf(objID)) != -1)
                doLater.remove(ind);
        }

        if (refWrapper != null)
        {
            Object o = refWrapper.getObject();
            
            // An ID built from a bare number has no class name, so the key is rebuilt with the
            // object's class name before reinsertion.
            if( objID.getClassName() == null )
            {
                long numericID = objID.getObjID();
                String className = o.getClass().getName();
                objID = new JNBObjID(numericID, className);
            }
            
            objIDMap.put(objID, new ReferenceCountWrapper(o));
            revObjIDMap.put(new EqWrapper(o), objID);
        }
        
        return refWrapper;
    }
    
    /**
     * Remove an object from the ObjectRegistry release queue.
     * @param objID the JNBObjID
     * @return true if the object was found in the queue, false otherwise
     */
    
    private static boolean removeFromReleaseQueue(JNBObjID objID)
    {
        boolean success;
        
        synchronized (vectorLock)
        {
            // Non-short-circuit | so all three queues are searched. Vector.remove drops only the
            // first occurrence in each.
            success = doNow.remove(objID) | doSoon.remove(objID) | doLater.remove(objID);
        }
        
        return success;
    }
    
    /**
     * Queue an object to be re-installed in the ObjectRegistry.
     * @param objID the JNBObjID
     * @param object the object
     */
    
    private static void queueForReinstall(JNBObjID objID, Object object)
    {
        synchronized (vectorLock)
        {
            while (doSoon.remove(objID));
            
            while (doLater.remove(objID));
        }
        
        synchronized (addNowLock)
        {
            addNow.put(objID, object);
        }
    }
    
    /**
     * Class used for cleaning up released objects after an interval.
     */
    
    private static class ReleaserThread extends Thread
    {
        private long delay;
        
        public ReleaserThread(long delay)
        {
            super("releaser");
            
            this.delay = delay;
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
        }
        
        public void run()
        {
            while (true)
            {
                try
                {
                	// Sleeps first, so the first pass comes one delay after start. An interrupt
                	// ends the loop for good, and queued IDs are never removed afterwards.
                	this.sleep(delay);
                }
                catch (InterruptedException ie) 
                { 
                	break; 
                }

                // Rotates doLater to doSoon to doNow; the drained doNow is reused as the new
                // doLater. An ID queued now is removed on the second pass, so at the default 2000
                // ms it stays between 2 and 4 seconds.
                Vector swap = doNow;
                
                synchronized (vectorLock)
                {
                    doNow = doSoon;
                    doSoon = doLater;
                    doLater = swap;
                    
                    while (!doNow.isEmpty())
                    {
                        JNBObjID jid = (JNBObjID) doNow.remove(0);
                        ReferenceCountWrapper refWrapper;
                        
                        refWrapper = (ReferenceCountWrapper) objIDMap.remove(jid);
                        
                        // Skips IDs already gone, such as duplicates queued more than once.
                        if( refWrapper == null ) continue;
                        
                        Object theObject = refWrapper.getObject();
                        revObjIDMap.remove(new EqWrapper(theObject));
                    }
                }
                
                // Add objects from the add-back table. These are objects queued
                // to be reinstalled in the registry.
                
                synchronized (addNowLock)
                {
                    // Runs after the removal pass, so an object queued for both in one cycle ends
                    // up back in the registry.
                    for (Enumeration keys = addNow.keys(); keys.hasMoreElements();)
                    {
                        JNBObjID jid = (JNBObjID) keys.nextElement();
                        Object value = addNow.remove(jid);
                        
                        if (value != null)
                        {
                            // Same class-name rebuild as retrieveFromReleaseQueue, for IDs queued
                            // without a name.
                            if( jid.getClassName() == null )
                            {
                                long numericID = jid.getObjID();
                                String className = value.getClass().getName();
                                jid = new JNBObjID(numericID, className);
                            }
                            
                            objIDMap.put(jid, new ReferenceCountWrapper(value));
                            revObjIDMap.put(new EqWrapper(value), jid);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Has no locking of its own; callers synchronize on the wrapper. A new wrapper starts at zero,
     * which already counts as no references.
     */
    static class ReferenceCountWrapper
    {
        private int refCount;
        private Object theObject;
        
        public ReferenceCountWrapper(Object object)
        {
            refCount = 0;
            theObject = object;
        }
        
        public Object getObject()
        {
            return theObject;
        }
        
        public int getRefCount()
        {
            return refCount;
        }
        
        public void incrementRefCount()
        {
            refCount++;
        }
        
        public void decrementRefCount()
        {
            refCount--;
        }
        
        /**
         * Uses <= 0 so a count pushed below zero by extra releases still reads as released.
         */
        public boolean noMoreReferences()
        {
            return (refCount <= 0);
        }
    }
}
