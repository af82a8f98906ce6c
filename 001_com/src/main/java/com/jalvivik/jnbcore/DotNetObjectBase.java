package com.jalvivik.jnbcore;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Base of every Java proxy of a .NET object. A proxy holds the id of its .NET object and the
 * IDotNetSideProxy of the .NET side the object lives on. It is a RuntimeException so that a proxy
 * of a .NET exception can be thrown as it is (see ExceptionFactory).
 *
 * The static part converts values on their way to .NET (convertArgsFromJava) and back
 * (convertObjToJava), and keeps the map from .NET object ids to their live proxies.
 */
public abstract class DotNetObjectBase extends RuntimeException implements MessageKeys {

    protected static final InternalConstructorMarker marker = InternalConstructorMarker.getInstance();

    /**
     * Maps each registered .NET object id (Long) to a WeakReference (a ProxyRef) to its proxy, so a
     * .NET object that comes back to Java again gets the same proxy.
     */
    protected static Hashtable objMap = new Hashtable();

    /**
     * The ProxyRefs of proxies collected without dotNetDispose; releaseDropped takes them out of
     * objMap and releases their .NET objects.
     */
    private static ReferenceQueue dropped = new ReferenceQueue();

    protected IDotNetSideProxy myDotNetSideProxy;

    protected long theObjID = JNBDotNetObjID.NULL_OBJID;

    private boolean disposed = false;

    /**
     * For a proxy whose .NET object is made next, by construct and register. It is bound to the
     * current .NET side.
     */
    protected DotNetObjectBase(InternalConstructorMarker inCon, String typeName) {
        myDotNetSideProxy = getCurrentDotNetSideProxy();
    }

    /**
     * For a proxy of an existing .NET object. An id of -1 (a by-value object made on the Java
     * side) is not registered.
     */
    protected DotNetObjectBase(InternalConstructorMarker inCon, String typeName, long objID) {
        myDotNetSideProxy = getCurrentDotNetSideProxy();
        theObjID = objID;
        releaseDropped();
        if (objID != JNBDotNetObjID.NULL_OBJID)
            objMap.put(new Long(objID), new ProxyRef(this));
    }

    /**
     * Binds this proxy to the .NET object that construct returned.
     */
    protected void register(JNBDotNetObjID objID) {
        theObjID = objID.getObjID();
        releaseDropped();
        objMap.put(new Long(theObjID), new ProxyRef(this));
    }

    /**
     * A map entry: the weak reference to a proxy, with the id and .NET side to release its object
     * by once the proxy is collected.
     */
    private static class ProxyRef extends WeakReference {
        final long objID;
        final IDotNetSideProxy side;

        ProxyRef(DotNetObjectBase obj) {
            super(obj, dropped);
            objID = obj.theObjID;
            side = obj.myDotNetSideProxy;
        }
    }

    /**
     * Releases the .NET objects of collected proxies whose entries are still in objMap (an entry
     * that dotNetDispose removed, or that a newer proxy replaced, is left alone).
     */
    private static void releaseDropped() {
        for (ProxyRef ref; (ref = (ProxyRef) dropped.poll()) != null;) {
            if (objMap.remove(new Long(ref.objID), ref)) {
                try {
                    ref.side.release(ref.objID);
                } catch (Throwable e) {
                    // no caller waits on this release; an unreachable .NET side keeps the object
                }
            }
        }
    }

    public IDotNetSideProxy getMyDotNetSideProxy() {
        return myDotNetSideProxy;
    }

    public boolean isDisposed() {
        return disposed;
    }

    protected void checkDisposed() {
        if (disposed)
            throw new DotNetObjectDisposedException();
    }

    protected void checkReference() {
        checkDisposed();
    }

    /**
     * Releases the .NET object. The proxy cannot be used afterwards; a second call does nothing.
     */
    public void dotNetDispose() {
        if (disposed)
            return;
        disposed = true;
        objMap.remove(new Long(theObjID));
        try {
            myDotNetSideProxy.release(theObjID);
        } catch (Throwable e) {
            if (e instanceof JNBException)
                ExceptionFactory.throwException((JNBException) e, objMap);
            else if (e instanceof Error)
                throw (Error) e;
            else
                throw (RuntimeException) e;
        }
    }

    /**
     * Releases every .NET object that a live proxy still holds, and those of collected proxies.
     */
    public static void disposeAll() {
        releaseDropped();
        ArrayList refs = new ArrayList(objMap.values());
        for (Iterator it = refs.iterator(); it.hasNext();) {
            DotNetObjectBase obj = (DotNetObjectBase) ((WeakReference) it.next()).get();
            if (obj != null)
                obj.dotNetDispose();
        }
    }

    public static IDotNetSideProxy getCurrentDotNetSideProxy() {
        return DotNetSide.getCurrentDotNetSideProxy();
    }

    public static WeakReference objMap_get(Long objID) {
        return (WeakReference) objMap.get(objID);
    }

    private static DotNetObjectBase liveProxy(long objID) {
        WeakReference ref = objMap_get(new Long(objID));
        return ref == null ? null : (DotNetObjectBase) ref.get();
    }

    /**
     * The .NET class name of a registered object, or "" if the id has no live proxy.
     */
    public static String classNameForID(long objID) {
        DotNetObjectBase obj = liveProxy(objID);
        return obj == null ? "" : DotNetArgTypeConverter.convertToDotNet(obj.getClass().getName());
    }

    /**
     * Whether calls on the object must run on one .NET thread per Java thread: its proxy class
     * implements ThreadTrueMarker.
     */
    public static boolean isThreadTrue(long objID) {
        return liveProxy(objID) instanceof ThreadTrueMarker;
    }

    public static boolean isThreadTrue(String className) {
        Class c = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(className), false);
        return c != null && ThreadTrueMarker.class.isAssignableFrom(c);
    }

    /**
     * Whether objects of the class go to .NET by value rather than by reference.
     */
    public static boolean isByValueClass(Class c) {
        return c != null && (ByValueMarker.class.isAssignableFrom(c)
            || DotNetClassRegistry.getByValueCode(c.getName()) != ByValueConstants.BY_REFERENCE
            || DotNetClassRegistry.getByValueCode(DotNetArgTypeConverter.convertToDotNet(c.getName())) != ByValueConstants.BY_REFERENCE);
    }

    /**
     * A proxy of the named .NET class for an existing .NET object, to be thrown as that .NET
     * exception. The proxy class is loaded, or made from .NET metadata if it is missing.
     */
    public static RuntimeException createInstance(String className, long objID) {
        Class c = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(className));
        Object proxy = (c == null) ? null : newProxy(c, objID, null);
        if (proxy instanceof RuntimeException)
            return (RuntimeException) proxy;
        return new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTOBJTOJAVA") + " " + className);
    }

    /**
     * Makes a proxy of class c for the object id through its (marker, String, long) constructor, or
     * returns null if c has none or cannot be instantiated.
     */
    private static Object newProxy(Class c, long objID, IDotNetSideProxy proxy) {
        if (!DotNetObjectBase.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
            return null;
        try {
            Constructor ctor = c.getDeclaredConstructor(new Class[] {InternalConstructorMarker.class, String.class, long.class});
            ctor.setAccessible(true);
            DotNetObjectBase obj = (DotNetObjectBase) ctor.newInstance(new Object[] {marker, c.getName(), new Long(objID)});
            if (proxy != null) {
                obj.myDotNetSideProxy = proxy;
                // registered again, so the entry releases the object on this .NET side
                objMap.put(new Long(objID), new ProxyRef(obj));
            }
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    //
    // Java to .NET
    //

    public static Object[] convertArgsFromJava(String[] signature, Object[] args) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            result[i] = convertArgFromJava(signature[i], args[i]);
        return result;
    }

    /**
     * Prepares one argument for a formatter: a proxy becomes the id of its .NET object, a Java
     * delegate (DelegateMarker) is registered as a callback, and the elements of an object array
     * are converted in turn. Wrappers, by-value proxies and plain Java values pass unchanged.
     */
    public static Object convertArgFromJava(String typeName, Object arg) {
        if (arg == null || arg instanceof DotNetWrapper)
            return arg;
        if (arg instanceof DotNetObjectBase) {
            if (isByValueClass(arg.getClass()))
                return arg;
            DotNetObjectBase obj = (DotNetObjectBase) arg;
            obj.checkDisposed();
            return new JNBDotNetObjID(obj.theObjID, DotNetArgTypeConverter.convertToDotNet(arg.getClass().getName()));
        }
        if (arg instanceof DelegateMarker) {
            long id = DotNetCallbackRegistry.getInstance().registerCallback(arg);
            return new JNBDotNetCallback(!(arg instanceof AsyncCallback), id, arg);
        }
        if (arg instanceof Object[] && !(arg instanceof String[])) {
            Object[] array = (Object[]) arg;
            String elemType = DotNetArgTypeConverter.convertToDotNetEquivType(arg.getClass().getComponentType().getName());
            Object[] converted = new Object[array.length];
            try {
                for (int i = 0; i < array.length; i++)
                    converted[i] = convertArgFromJava(elemType, array[i]);
            } catch (DotNetObjectDisposedException e) {
                throw new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTARGFROMJAVA"), e);
            }
            return new JNBArrayWrapper(DotNetArgTypeConverter.convertToDotNetEquivType(arg.getClass().getName()), converted);
        }
        return arg;
    }

    //
    // .NET to Java
    //

    public static Object convertObjToJava(Object obj, String javaType) {
        return convertObjToJava(obj, javaType, null);
    }

    public static Object convertObjToJava(Object obj, Class target) {
        return convertObjToJava(obj, target, null);
    }

    /**
     * @param javaType the Java type the caller expects, as a class name, a JVM array name such as
     *        "[Ljava.lang.String;", or a descriptor such as "Ljava.lang.String;"
     */
    public static Object convertObjToJava(Object obj, String javaType, IDotNetSideProxy proxy) {
        return convertObjToJava(obj, javaClass(javaType), proxy);
    }

    /**
     * Turns a value read from a .NET reply into the Java value of the expected type: a .NET object
     * id becomes its proxy (of the object's own class if one can be had, else of the expected
     * class), arrays are converted element by element, and a plain Java value expected as a .NET
     * object is wrapped (DotNetString, DotNetArray, DotNetEnum, Boxed*).
     */
    public static Object convertObjToJava(Object obj, Class target, IDotNetSideProxy proxy) {
        if (obj == null || obj instanceof JNBVoidResult)
            return null;
        if (obj instanceof JNBDotNetValueObject)
            return ((JNBDotNetValueObject) obj).getObject();
        if (obj instanceof JNBDotNetObjID)
            return proxyFor((JNBDotNetObjID) obj, target, proxy);
        if (obj instanceof JNBArrayWrapper)
            obj = ((JNBArrayWrapper) obj).getArray();
        if (target == null)
            return obj;
        if (obj.getClass().isArray() && target.isArray()) {
            if (target.isInstance(obj) && target.getComponentType().isPrimitive())
                return obj;
            Class elemType = target.getComponentType();
            int length = Array.getLength(obj);
            Object result = Array.newInstance(elemType, length);
            try {
                for (int i = 0; i < length; i++)
                    Array.set(result, i, convertObjToJava(Array.get(obj, i), elemType, proxy));
            } catch (IllegalArgumentException e) {
                throw new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTELEMENTTYPE") + " " + elemType.getName(), e);
            }
            return result;
        }
        if (DotNetObjectBase.class.isAssignableFrom(target) && !(obj instanceof DotNetObjectBase)) {
            if (obj instanceof String)
                return DotNetWrapperFactory.makeDotNetString((String) obj);
            if (obj.getClass().isArray())
                return DotNetWrapperFactory.makeDotNetArray(obj);
            if (obj instanceof Enum)
                return DotNetWrapperFactory.makeDotNetEnum(obj);
            if (BoxedValueFactory.isBoxable(obj))
                return BoxedValueFactory.box(obj);
        }
        return obj;
    }

    private static Object proxyFor(JNBDotNetObjID id, Class target, IDotNetSideProxy proxy) {
        if (id.isNull())
            return null;
        // a type that no proxy can have, such as JNBDotNetObjID itself, sets no bound
        if (target != null && !target.isInterface() && !target.isAssignableFrom(DotNetObjectBase.class)
                && !DotNetObjectBase.class.isAssignableFrom(target))
            target = null;
        DotNetObjectBase live = liveProxy(id.getObjID());
        if (live != null && (target == null || target.isInstance(live)))
            return live;
        Class actual = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(id.getClassName()));
        Object result = null;
        if (actual != null && (target == null || target.isAssignableFrom(actual)))
            result = newProxy(actual, id.getObjID(), proxy);
        if (result == null && target != null)
            result = newProxy(target, id.getObjID(), proxy);
        if (result == null)
            throw new DotNetSideException(Messages.getString("DOTNETOBJECTBASE_CONVERTOBJTOJAVA") + " " + id.getClassName());
        return result;
    }

    /**
     * The class for a Java type name. Proxy classes are loaded, or made from .NET metadata, through
     * DotNetClassRegistry; array names resolve their element class the same way.
     */
    private static Class javaClass(String javaType) {
        if (javaType == null)
            return null;
        if (javaType.startsWith("L") && javaType.endsWith(";"))
            javaType = javaType.substring(1, javaType.length() - 1);
        if (javaType.startsWith("[")) {
            int dims = 0;
            while (javaType.charAt(dims) == '[')
                dims++;
            Class c = javaClass(javaType.substring(dims));
            if (c == null)
                return null;
            return Array.newInstance(c, new int[dims]).getClass();
        }
        // primitives by name, or by their letter in an array name
        String[] primitives = {"int", "short", "long", "float", "double", "char", "byte", "boolean"};
        String letters = "ISJFDCBZ";
        Class[] types = {int.class, short.class, long.class, float.class, double.class, char.class, byte.class, boolean.class};
        for (int i = 0; i < primitives.length; i++)
            if (primitives[i].equals(javaType) || javaType.equals(letters.substring(i, i + 1)))
                return types[i];
        return DotNetClassRegistry.getClass(javaType, !javaType.startsWith("java."));
    }
}
