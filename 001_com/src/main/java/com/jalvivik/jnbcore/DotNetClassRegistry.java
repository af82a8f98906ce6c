package com.jalvivik.jnbcore;

import com.jalvivik.jnbproxy.DotNetClassInfo;
import com.jalvivik.jnbproxy.DotNetConstructorInfo;
import com.jalvivik.jnbproxy.DotNetFieldInfo;
import com.jalvivik.jnbproxy.DotNetMemberParseException;
import com.jalvivik.jnbproxy.DotNetMethodInfo;
import com.jalvivik.jnbproxy.DotNetPropertyInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * DotNetClassRegistry is a class to:
 *      - track whether particular proxy objects exist for .NET classes
 *      - construct the proxy objects on request (when possible)
 */
public abstract class DotNetClassRegistry implements ByValueConstants, MessageKeys
{
    // Cache of previously imported classes
    private static ClassCache classCache = new ClassCache();
    
    // Classes that exist in another .jar file
    private static HashSet presentClasses = new HashSet();
    
    // Class names that should always be present
    private static HashSet alwaysPresent = new HashSet();
    /**
     * Names listed here count as present in isPresent without any class lookup, so they are never
     * generated from .NET metadata.
     */
    static
    {
        alwaysPresent.add("System.Object");
        alwaysPresent.add("System.DotNetString");
        alwaysPresent.add("System.DotNetArray");
        alwaysPresent.add("System.DotNetEnum");
        alwaysPresent.add("System.BoxedValue");
        alwaysPresent.add("System.BoxedInt");
        alwaysPresent.add("System.BoxedShort");
        alwaysPresent.add("System.BoxedLong");
        alwaysPresent.add("System.BoxedFloat");
        alwaysPresent.add("System.BoxedDouble");
        alwaysPresent.add("System.BoxedBoolean");
        alwaysPresent.add("System.BoxedSByte");
        alwaysPresent.add("System.BoxedChar");
        alwaysPresent.add("com.jalvivik.jnbcore.DotNetObjectBase");
        alwaysPresent.add("com.jalvivik.jnbcore.DotNetWrapper");
    }
    
    // Whether we're running on a version of Java with support for Tiger Java
    // language features, such as generics
    public static boolean isRunningTiger = tigerTest();
    
    // Returns true if running on a version of Java with Tiger support,
    // false otherwise.  If the version of Java can not be determined,
    // a TigerTestException is thrown
    private static boolean tigerTest()
    {
        // Parses the first two numeric parts of "java.version": "1.5.0_06" gives 1 and 5, so true;
        // "1.4.2" gives false; "11.0.2" gives true. A version with fewer than two dots, such as
        // "17", is read with a missing minor of 0. Because isRunningTiger is set from this at class initialization, a throw
        // here surfaces as ExceptionInInitializerError.
        String javaVersion = System.getProperty("java.version");
        if (javaVersion == null)
            throw new TigerTestException(Messages.getString("DOTNETCLASSREGISTRY_TIGERTEST_1"));
        if (javaVersion.indexOf('.') == -1)
            javaVersion = javaVersion + ".0";
        int dotLoc = javaVersion.indexOf('.');
        if (dotLoc == -1)
            throw new TigerTestException(Messages.getString("DOTNETCLASSREGISTRY_TIGERTEST_2"));
        int nextDotLoc = javaVersion.indexOf('.', dotLoc+1);
        if (nextDotLoc == -1)
            nextDotLoc = javaVersion.length();
        String firstPart = javaVersion.substring(0,dotLoc);
        if (firstPart == null)
            throw new TigerTestException(Messages.getString("DOTNETCLASSREGISTRY_TIGERTEST_4"));
        String secondPart = javaVersion.substring(dotLoc+1, nextDotLoc);
        if (secondPart == null)
            throw new TigerTestException(Messages.getString("DOTNETCLASSREGISTRY_TIGERTEST_5"));
        int firstPartInt;
        try { firstPartInt = Integer.parseInt(firstPart); }
        catch(NumberFormatException e)
        { throw new TigerTestException(Messages.getString("DOTNETCLASSREGISTRY_TIGERTEST_6")); }
        int secondPartInt;
        try { secondPartInt = Integer.parseInt(secondPart); }
        catch(NumberFormatException e)
        { throw new TigerTestException(Messages.getString("DOTNETCLASSREGISTRY_TIGERTEST_7")); }
        // Any major above 1 counts; for major 1 the minor must be at least 5.
        if (firstPartInt > 1)
            return true;
        if ((firstPartInt == 1) && (secondPartInt >= 5))
            return true;
        return false;
    }
    
    // Whether a particular class is present
    public static boolean isPresent(String name)
    {
        // getClass is called with createIfMissing false, so this query never generates a proxy
        // from .NET metadata.
        if (alwaysPresent.contains(name))
            return true;
        return ((getClass(name,false) != null) ||
                (presentClasses.contains(name)));
    }
    
    // Indicate that a particular class is present on the Java side
    public static void setPresent(String name)
    {
        presentClasses.add(name);
    }
     
    // Get a particular class by name, may be null if no such class
    // exists
    public static synchronized Class getClass(String name)
    {
        // Unlike isPresent, this form may generate and define a proxy class when nothing loadable
        // is found.
        return getClass(name,true);
    }
    
    // Get a particular class by name, may be null if no such class
    // exists
    public static synchronized Class getClass(String name, boolean createIfMissing)
    {
        // Lookup order: the per-loader cache, then the context loader, then this class's loader,
        // then JavaProxyClassLoader, then generation. Returns null when all fail, or when
        // generation is not allowed.
        String convertedName = DotNetArgTypeConverter.convertNested(name);
        Class clazz = classCache.get(convertedName);
        if (clazz == null)
        {
            // Try to find on class path
            try
            {
                // First test whether Class.forName will return
                // the specified class
                try
                {
                    // Loading with initialize false means static initializers do not run here.
                    // classCache.get above has already given the thread a context loader if it had
                    // none.
                    clazz =
                    Class.forName(convertedName,false,
                                  Thread.currentThread().getContextClassLoader());
                }
                catch(java.lang.ClassNotFoundException e)
                {
                    clazz =
                    Class.forName(convertedName,false,
                                  DotNetClassRegistry.class.getClassLoader());
                }
                // if no exception, class found on standard class path
                classCache.put(convertedName, clazz);
            }
            catch(java.lang.ClassNotFoundException e)
            {
                // Second, see if class exists within class path provided
                // to this nb.jar file
                
                try
                {
                    // A class found only through JavaProxyClassLoader is returned but not put in
                    // the cache, so later calls repeat this lookup.
                    clazz = 
                    Class.forName(convertedName, false,
                                  JavaProxyClassLoader.instance());
                } catch(java.lang.ClassNotFoundException e2)
                {              
                    // Try to import from .NET metadata
                    if (createIfMissing)
                    {
                        try
                        {
                            clazz = createClass(convertedName);
                            classCache.put(convertedName, clazz);
                        }
                        catch(java.lang.ClassNotFoundException e3)
                        { clazz = null; }
                    }
                }
            }
        }
        return clazz;
    }
    
    // Create a proxy class based on the specified name
    // (May throw class not found exception.)
    private static Class createClass(String name)
        throws java.lang.ClassNotFoundException
    {
        // First extract the .NET metadata for the class
        DotNetClassInfo classInfo;
        // A metadata parse failure becomes ClassNotFoundException, which getClass turns into a
        // null result.
        try
        {
            classInfo = 
                new DotNetClassInfo(DotNetArgTypeConverter.convertToDotNet(name));
        }
        catch(DotNetMemberParseException e)
        {
            throw new java.lang.ClassNotFoundException(name);
        }
        // if class refers to a superclass that doesn't exist, create
        // the superclass
        String superClassName = classInfo.superclassName;
        // The superclass proxy is generated first and recursively, so its class exists when this
        // one is defined. The recursion stops at a class already cached or loadable, or at one
        // with no superclass.
        if (superClassName != null)
        {
            if (!classCache.containsKey(DotNetArgTypeConverter.convertNested(superClassName)))
            {
                Class superClass = createClass(superClassName);
                classCache.put(DotNetArgTypeConverter.convertNested(superClassName), superClass);
            }
        }
        // Ensure that any interfaces this class refers to
        // exist as well
        String[] interfaceArray = classInfo.interfaces;
        // Only present interfaces and the marker names survive filtering. Each survivor that is
        // not yet cached or loadable is then generated recursively.
        interfaceArray = filterClasses(interfaceArray);
        for(int i=0;i<interfaceArray.length;++i)
        {
            if (!classCache.containsKey(DotNetArgTypeConverter.convertNested(interfaceArray[i])))
            {
                Class intf = createClass(interfaceArray[i]);
                classCache.put(DotNetArgTypeConverter.convertNested(interfaceArray[i]), intf);
            }
        }
       
        try
        {
            // Create the Java proxy class
            JavaProxyClass proxyClass;
            // An interface proxy is built without a superclass name.
            if (classInfo.isInterface)
            {
                proxyClass = new JavaProxyClass(DotNetArgTypeConverter.convertNested(classInfo.className),
                                                DotNetArgTypeConverter.convertNested(classInfo.interfaces),
                                                DotNetArgTypeConverter.convertNested(classInfo.nestedClasses),
                                                DotNetArgTypeConverter.convertNestedInterfaces(classInfo.nestedInterfaceFlags),
                                                isRunningTiger, false, true);                
            }
            else
            {
                proxyClass = new JavaProxyClass(DotNetArgTypeConverter.convertNested(classInfo.className), /* name of the class */
                                                DotNetArgTypeConverter.convertNested(classInfo.superclassName), /* name of the parent class */
                                                DotNetArgTypeConverter.convertNested(classInfo.interfaces),
                                                DotNetArgTypeConverter.convertNested(classInfo.nestedClasses),
                                                DotNetArgTypeConverter.convertNestedInterfaces(classInfo.nestedInterfaceFlags),
                                                classInfo.isAbstract, false, isRunningTiger, false,
                                                classInfo.isEnum, classInfo.enumNames, true);
            }
            
            // Add the proxy fields
            DotNetFieldInfo[] fields = classInfo.fields;
            for(int i=0;i<fields.length;++i)
            {
                if (fields[i].isGeneratable())
                    proxyClass.addField(fields[i].fieldName, fields[i].className,
                                        fields[i].modifiers, fields[i].fieldValue, 0);
            }
            // Add the proxy methods
            DotNetMethodInfo[] methods = classInfo.methods;
            for(int i=0;i<methods.length;++i)
            {
                if (methods[i].isGeneratable())
                {
                    proxyClass.addMethod(methods[i].modifiers, methods[i].methodName,
                                         methods[i].paramClasses, methods[i].paramNames,
                                         methods[i].returnClass, false, methods[i].isPublic,
                                         methods[i].hasRefOrOutParams, methods[i].refOrOutParams);
                    // Add bridge methods where necessary
                    String[] bridgeClasses = methods[i].bridgeTargets;
                    if (bridgeClasses != null)
                    {
                        for(int j=0;j<bridgeClasses.length;++j)
                        {
                            // Required if return types are not the same
                            if (methods[i].returnClass != bridgeClasses[j])
                                proxyClass.addBridgeMethod(methods[i].methodName,
                                                           methods[i].paramClasses, methods[i].paramNames,
                                                           methods[i].returnClass, bridgeClasses[j],
                                                           false, methods[i].hasRefOrOutParams,
                                                           methods[i].refOrOutParams);
                        }
                    }
                }
            }
            // Add the proxy constructors
            DotNetConstructorInfo[] constructors = classInfo.constructors;
            for(int i=0;i<constructors.length;++i)
            {
                if (constructors[i].isGeneratable())
                {
                    // Make sure classes mentioned are known to the class cache
                    boolean missingNet = false;
                    String[] paramTypes = constructors[i].paramClasses;
                    // A constructor is left out if any of its parameter types is neither cached
                    // nor loadable through the context loader. containsKey caches any class it
                    // manages to load on the way.
                    for(int j=0;j<paramTypes.length;++j)
                    {
                        if (!classCache.containsKey(DotNetArgTypeConverter.convertNested(paramTypes[j])))
                            missingNet = true;
                    }
                    if (!missingNet)
                        proxyClass.addConstructor(constructors[i].paramClasses,
                                                  constructors[i].paramNames,
                                                  false,
                                                  constructors[i].isPublic);
                }
            }
            
            // Add the proxy properties
            DotNetPropertyInfo[] properties = classInfo.properties;
            for(int i=0;i<properties.length;++i)
            {
                if (properties[i].isGeneratable())
                {
                    proxyClass.addProperty(properties[i].modifiers,
                                properties[i].propertyName, properties[i].propertyType,
                                properties[i].hasGetMethod, properties[i].hasSetMethod,
                                properties[i].indexerClasses, properties[i].indexerNames,
                                0, false);
                    // Add bridge getters where necessary
                    String[] bridgeClasses = properties[i].bridgeTargets;
                    if (bridgeClasses != null)
                    {
                        for(int j=0;j<bridgeClasses.length;++j)
                        {
                            // Required if types are not the same
                            if (properties[i].propertyType != bridgeClasses[j])
                                proxyClass.addBridgeMethod("get_"+properties[i].propertyName,
                                                           properties[i].indexerClasses,
                                                           properties[i].indexerNames,
                                                           properties[i].propertyType,
                                                           bridgeClasses[j],
                                                           false,
                                                           false,
                                                           null);
                        }
                    }
                }
            }       
       
            // Bake the code
            java.io.ByteArrayOutputStream bos = proxyClass.bake();
            byte[] bytes = bos.toByteArray();
            // Load it into the class registry
            // The generated bytes are defined under the nested-converted name, which is the same
            // key the caller stores them under.
            return JavaProxyClassLoader.instance()
                .generateClass(DotNetArgTypeConverter.convertNested(name),
                           bytes, 0, bytes.length);
        }
        catch(java.io.IOException ie)
        { throw new java.lang.ClassNotFoundException(name); }
    }
    
    // Loop through an interface array, eliminating duplicate
    // names and classes that are not present (special marker
    // strings are kept)
    static String[] filterClasses(String[] source)
    {
        // Marker names are kept even though they are not present as classes. Duplicates are
        // dropped, and the first occurrence keeps its position. For example, {DelegateMarker, A,
        // A} with A present gives {DelegateMarker, A}. An empty input gives an empty array.
        ArrayList resultList = new ArrayList();
        for(int i=0;i<source.length;++i)
        {
            if (source[i].equals("com.jalvivik.jnbcore.DelegateMarker") )
            {
                if (!resultList.contains(source[i]))
                    resultList.add(source[i]);
            }
            else if (source[i].equals("com.jalvivik.jnbcore.EnumProxyMarker") )
            {
                if (!resultList.contains(source[i]))
                    resultList.add(source[i]);
            }
            else if (source[i].equals("com.jalvivik.jnbcore.ByValuePubFieldsMarker") )
            {
                if (!resultList.contains(source[i]))
                    resultList.add(source[i]);
            }
            else if (source[i].equals("com.jalvivik.jnbcore.ByValueJavaBeansMarker") )
            {
                if (!resultList.contains(source[i]))
                    resultList.add(source[i]);
            }
            else if (source[i].equals("com.jalvivik.jnbcore.ByValueMappedCollectionMarker") )
            {
                if (!resultList.contains(source[i]))
                    resultList.add(source[i]);
            }
            else if (source[i].equals("com.jalvivik.jnbcore.DotNetWrapper") )
            {
                if (!resultList.contains(source[i]))
                    resultList.add(source[i]);
            }
            else
            {
                if (isPresent(source[i]))
                {
                    if (!resultList.contains(source[i]))
                        resultList.add(source[i]);
                }
            }
        }
        String[] dest = new String[resultList.size()];
        for(int i=0;i<dest.length;++i)
            dest[i] = (String)resultList.get(i);
        return dest;
    }
    
  

    // Add a derivation chain to the superclass
    private static Hashtable superclassChains = new Hashtable();
    /**
     * The chain is searched front to back by getSubstituteProxy, so earlier entries are preferred.
     */
    public static void setSuperclassChain(String className, String[] superclassChain)
    { superclassChains.put(className, superclassChain); }

    // Get a substitute proxy for the provided class
    private static Hashtable substituteProxy = new Hashtable();
    /**
     * The substitute cache is keyed by className alone, so the first superclassName used for a
     * class decides its later answers. Only hits from the chain are cached; the "java.lang.Object"
     * fallback is not. A chain must have been registered for superclassName before a miss reaches
     * the loop, or desiredChain is null.
     */
    public static String getSubstituteProxy(String className, String superclassName)
    {
        // Possible that the desired class IS there
        if (isPresent(className)) return className;
        String chachedProxy = (String)substituteProxy.get(className);
        if (chachedProxy != null)
            return chachedProxy;
        // Obtain the derivation chain for the superclass
        String[] desiredChain =
            (String[])superclassChains.get(superclassName);
        // Use the first class in the chain that is present
        for(int i=0;i<desiredChain.length;++i)
        {
            if (isPresent(desiredChain[i]))
            {
                substituteProxy.put(className, desiredChain[i]);
                return desiredChain[i];
            }
        }
        // No present class found in the chain
        return "java.lang.Object";
    }
    
    // The set of all classes to be handled "by value"
    private static HashSet byValuePubFieldClasses = new HashSet();
    private static HashSet byValueJavaBeanClasses = new HashSet();
    private static HashSet byValueMappedCollection = new HashSet();

    /**
     * Codes 1 to 3 select one of the three sets and 0 is ignored. Any other code throws
     * DotNetSideException with the code appended to the message.
     */
    public static void setByValueCode(String className, int byValueMode)
    {
        switch(byValueMode)
        {
            // Ignore request
            case BY_REFERENCE:
                return;
            // Add the the public field classes
            case BY_VALUE_PUBLIC_FIELDS:
                byValuePubFieldClasses.add(className);
                return;
            //  Add to the javabeans set
            case BY_VALUE_JAVA_BEANS:
                byValueJavaBeanClasses.add(className);
                return;
            case BY_VALUE_MAPPED_COLLECTION:
                byValueMappedCollection.add(className);
                return;
            default:
                throw new DotNetSideException(Messages.getString("DOTNETCLASSREGISTRY_SETBYVALUECODE")+
                                              " "+byValueMode);
        }
    }
 
    /**
     * If a class was added to several sets, the lowest code wins, since the sets are checked in
     * the order 1, 2, 3. Unknown classes give 0.
     */
    public static int getByValueCode(String className)
    {
        if (byValuePubFieldClasses.contains(className))
            return 1;
        if (byValueJavaBeanClasses.contains(className))
            return 2;
        if (byValueMappedCollection.contains(className))
            return 3;
        return 0;
    }
                                 
       
    // Cache of direct classes
    private static class ClassCache
    {
        /**
         * Outer table maps a ClassLoader to an inner table of class name to Class. The same name
         * can therefore resolve to different classes under different context loaders.
         */
        private Hashtable classCache;
        
        ClassCache()
        { classCache = new Hashtable(); }
        
        /**
         * When the thread has no context loader, this sets one as a side effect. A new inner table
         * is seeded with System.Object whenever that class is loadable by the loader.
         */
        private synchronized Hashtable getSubcache()
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // if we have no
            // class loader for the current thread, use the
            // one for this class itself
            if (loader == null)
            {
                loader = this.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(loader);
            }
            
            Hashtable tbl = (Hashtable)classCache.get(loader);
            if (tbl == null)
            {
                tbl = new Hashtable();
                // Add the System.Object class if it exists in this
                // application domain
                try
                { tbl.put("System.Object", Class.forName("System.Object", false,
                                                         loader));
                }
                catch(java.lang.ClassNotFoundException e)
                {}
                classCache.put(loader, tbl);
            }
            return tbl;
        }
       
        /**
         * A miss in the table falls back to loading through the context loader and caches the hit.
         * Keys must be Strings, because of the cast.
         */
        public synchronized final Class get(Object o)
        {    
             
            Hashtable tbl = getSubcache();
            Class cls = (Class)tbl.get(o);
            // If we can find it here, return it
            if (cls != null) return cls;
            
            // Otherwise, check class loaders directly to see if class
            // can be loaded; if it can be, we add it to the table as well
            try
            {
                Class loadedClass = 
                    Class.forName((String)o,
                                  false,
                                  Thread.currentThread().getContextClassLoader());
                tbl.put(o, loadedClass);
                return loadedClass;
            }
            catch(java.lang.ClassNotFoundException e)
            { return null; }
        }
        
        public synchronized final void put(Object key, Object val)
        {
            Hashtable tbl = getSubcache();
            tbl.put(key,val);
        }
        
        /**
         * A true result may come from a fresh load, which is then cached. So calling this can
         * change what get returns later.
         */
        public synchronized final boolean containsKey(Object key)
        {
            Hashtable tbl = getSubcache();
            if (tbl.containsKey(key))
                return true;
            try
            {   
                Class c = Class.forName((String)key, false, Thread.currentThread().getContextClassLoader());
                tbl.put(key,c);
                return true;
            }
            catch(java.lang.ClassNotFoundException e)
            {
                return false;
            }
        }
                
    }
    
    // Class to handle .NET to Java Tiger version test failure
    public static class TigerTestException extends RuntimeException
    {
        /**
         * Unchecked, so callers of tigerTest need not declare it.
         */
        public TigerTestException(String msg)
        { super(msg); }
    }
}
