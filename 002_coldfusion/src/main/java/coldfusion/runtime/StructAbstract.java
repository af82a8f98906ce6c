/*
 * Provides the base for struct maps built on FastHashtable, together with static implementations
 * of the CFML struct functions, which accept any Map. For Java serialization, writeReplace swaps
 * the struct for a StructWrapper that holds only its Serializable entries, keyed by key string.
 * The wrapper-taking constructor refills a new struct from that wrapper and leaves it marked
 * uninitialized. The first get then replaces any nested StructWrapper values with the structs
 * found for them in the shared static weak map. Closure-based functions (each, map, reduce,
 * filter, sort) take the page from the current FusionContext and invoke the closure through
 * CFPage._invokeUDF.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.java.AbstractMethodHandleMapper;
import coldfusion.runtime.java.StructHandleMapper;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.RuntimeWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

/**
 * Concrete subclasses supply getNewStructObject, which is how duplicate, clone, StructMap and
 * StructFilter make results of the same struct class as their input.
 */
public abstract class StructAbstract extends FastHashtable implements CloneableMap, MemoryTrackable, CFComparable {

    /**
     * Stays true for structs built by the plain constructors; only the wrapper constructor clears
     * it, and the first get or resolveCircularReference sets it back to true.
     */
    private boolean initialized = true; // set this to false when the map is being initialized
    /**
     * Static, so one map is shared by every struct instance. resolveCircularReference looks up
     * each StructWrapper value here to find the struct it stands for, and getStructWrapperMap
     * returns this same instance. Weak keys let entries disappear once a wrapper is no longer
     * reachable.
     */
    private static WeakHashMap structWrapperMap = new WeakHashMap();

    public StructAbstract() {
        super();
    }

    /**
     * The capacity goes straight to FastHashtable; duplicate uses this path through
     * getNewStructObject(size()).
     */
    public StructAbstract(int capacity) {
        super(capacity);
    }

    /**
    * This method is used in the StructObject Serialization case
    * Here wrapper is used to initialize the inner map
    * @param wrapper 
    */
    public StructAbstract(StructWrapper wrapper) {
        // set it to false, so that we can reslove the link
        initialized = false;
        // Because initialized is already false, the entries copied in here may still hold
        // StructWrapper values until the first call to get resolves them.
        initFromWrapper(wrapper);
    }

    /**
    * This method is used to return new Struct object
    * @return Struct Object
    */
    public abstract StructAbstract getNewStructObject();
    
    /**
    * This method is used to return new Struct object
    * @param capacity: initial capacity
    * @return Struct Object
    */
    public abstract StructAbstract getNewStructObject(int capacity);

    /**
    * This method is used to initialize Struct from StructWrapper Object
    * This is used while serializing and initializing back the object
    * @param wrapper 
    */
    private void initFromWrapper(StructWrapper wrapper) {
        // The wrapper's map comes from filterKeyValue, so its keys are plain key strings rather
        // than Key objects.
        putAll(wrapper.getMap()); // calling putAll method of FasHashtable class
    }


    /**
    * This method overrides FasHashtable.get() method
    * This will check for any unintialized reference and resolve it.
    * @param key
    * @return Object
    */
    public synchronized Object get(Object key) {
        // Resolution happens under this method's lock, so concurrent readers cannot see a
        // half-resolved map, and each instance resolves at most once.
        if(!initialized) {
            resolveCircularReference();
            initialized = true;
        }
        return super.get(key);
    }

    /**
    * This method is used to return WeakHashMap
    * @return WeakHashMap
    */
    public WeakHashMap getStructWrapperMap() {
        return structWrapperMap;
    }

    /**
     * Walks this struct's own entries and replaces each StructWrapper value with the struct mapped
     * to it in structWrapperMap, resolving that struct first. Setting initialized before the loop
     * stops endless recursion on cycles: for A holding B holding A, the recursive call on A
     * returns at the guard.
     */
    private void resolveCircularReference() {
        // the map has been already resolved
        if (initialized)
            return;
        initialized = true;

        // setValue replaces values in place without adding or removing keys, so changing the map
        // during this iteration is allowed.
        for(Map.Entry<Key, Object> entry : this.map.entrySet()) {
            Object value =  entry.getValue();
            if(value instanceof StructWrapper) {
                StructAbstract ref = (StructAbstract)structWrapperMap.get(value);
                ref.resolveCircularReference();
                ref.initialized = true;
                entry.setValue(ref);
            }
        }
    }

    /**
    * While Serializing the Struct Object call this method
    * Return the wrapper for the the Struct 
    * @return StructWrapper
    */
    // Instead we will send the StructWrapper while serilalizing
    public Object writeReplace() {
        // Java serialization calls writeReplace and writes the returned wrapper to the stream
        // instead of this struct.
        StructWrapper wrapper = new StructWrapper();
        // take only those entries which are serializable
        Map result = filterKeyValue();
        wrapper.setMap(result);
        return wrapper;
    }

    /**
     * Builds a plain HashMap from key string to value. Entries whose value is not Serializable are
     * skipped, and so are null values because instanceof is false for null. Those keys are simply
     * absent after deserialization.
     */
    private Map filterKeyValue() {
        Map result = new HashMap();
        for(Map.Entry<Key, Object> entry : this.map.entrySet()) {
            Object value =  entry.getValue();
            if(value instanceof Serializable) {
                result.put(entry.getKey().getKeyString(), value);
            }
        }
        return result;
    }

    /**
    * This method is used to check for key existence in Struct
    * This returns true if the key present in Struct else false
    * @param key
    * @return Boolean
    */
    public boolean containsKey(Object key) {
        // CF is case-insensitive
        return get(Key.getInstance(key.toString())) != null;
    }

    /**
     * Creates and returns a deep copy of this object.
     * Implements cloneable interface
     * This method should only be called by the ObjectDuplicator class.
     * @param refCache A cache of all previously duplicated objects.
     * This is used to reuse existing object of the same value for
     * this instance being copied
     */
    public synchronized Map duplicate(IdentityHashMap refCache)
    throws IllegalAccessException
    {
        // The result is pre-sized to this struct's entry count and entered into refCache before
        // any value is copied. ObjectDuplicator, working with the same refCache, can therefore
        // find this copy while duplicating nested values that point back to this struct.
        StructAbstract result = getNewStructObject(size());
        if (refCache == null)
            refCache = new IdentityHashMap();

        refCache.put(this, result);
        for( Map.Entry<Key, Object> entry : this.map.entrySet()) {
            result.put(entry.getKey(), ObjectDuplicator.duplicate(entry.getValue(), refCache));
        }
        return result;
    }

    // Struct functions begin here
    public static boolean IsStruct(Object variable) {
        // Any java.util.Map counts as a struct, not only StructAbstract subclasses.
        return (variable instanceof Map);
    }

    /**
     * Copies n's entries into m in place and returns m itself. The condition reduces to
     * overWriteFlag || !m.containsKey(key). Example: with m={a:1} and n={a:2,b:3}, flag false
     * gives m={a:1,b:3} and flag true gives {a:2,b:3}.
     */
    public static Map StructAppend(Map m, Map n, boolean overWriteFlag) {
    	for (Iterator i = n.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if( (!overWriteFlag && !m.containsKey(key)) ||(overWriteFlag)){
				m.put(key, value);
			}			
		}
        return m;
    }

    /**
     * A LocalScope is emptied through clearVariables rather than Map.clear. The result is true
     * whenever no exception is thrown.
     */
    public static boolean StructClear(Map m) {
        if (m instanceof LocalScope)
            ((LocalScope) m).clearVariables();
        else
            m.clear();

        return true;
    }

    /**
     * Non-Cloneable maps raise NoSuchMethodException("clone"). A CloneNotSupportedException from
     * Cloner is reported as UnsupportedStructFunctionException naming the map's class.
     */
    public static Map StructCopy(Map struct) throws Throwable {
        if (struct instanceof Cloneable) {
            try {
                return (Map) Cloner.clone((Cloneable)struct);
            } catch (CloneNotSupportedException e) {
                String className = struct.getClass().getName();
                throw new UnsupportedStructFunctionException("StructCopy", className);
            }
        } else {
            throw new NoSuchMethodException("clone");
        }
    }

    /**
     * Makes a shallow copy, except that List-based arrays are copied one level via ArrayUtil.copy.
     * Java arrays, nested structs and all other values are shared with the original. Example: for
     * {a:[1,2], b:{c:1}}, copy.a is a new list while copy.b is the same struct.
     */
    public Object clone() {
    	Map copy = getNewStructObject();
        for (Iterator i=entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            Object val = e.getValue();
            if ((CFPage.IsArray(val))&&(!val.getClass().isArray())) {
            	copy.put(e.getKey(), coldfusion.runtime.ArrayUtil.copy((List)val));
            	continue; 
            }
            copy.put(e.getKey(), val);
        }
        return copy;
    }

    public static int StructCount(Map m) {
        return m.size();
    }

    /**
     * Returns false only when nothing was removed and indicateNotExisting is true. Example:
     * deleting a missing key with the flag false still returns true.
     */
    public static boolean StructDelete(Map s, String key, boolean indicateNotExisting) {
    	return (s.remove(key) != null) || (!indicateNotExisting);
    }

    /**
     * Calls the closure once per entry, in iteration order, with (key, value, struct). Any
     * Throwable from the closure is wrapped in RuntimeWrapper, which ends the loop.
     */
    public static void StructEach(Map s, UDFMethod closureFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();

            //invoke the specified functionName with the current key and value as first and second args respectively.
            try 
            {
               CFPage._invokeUDF(closureFunc, closureFunc.getName(), cfpage, new Object[]
            	    {
                        keyname, value, s
                    });
            } catch(Throwable throwable) { 
            	//here we wrap these exceptions in a runtime exception to be thrown
            	//otherwise the compiler complains that this exception must be handled
            	throw new RuntimeWrapper(throwable); 
            }
            
        }
    }

    /**
     * The result uses the input's struct class when it is a StructAbstract and a plain Struct
     * otherwise. Keys are kept and each value is replaced by the closure's return for (key, value,
     * struct).
     */
    public static Map StructMap(Map struct, UDFMethod mapFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
    	CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
    	Map result = new Struct();
    	if (struct instanceof StructAbstract) {
    		result = ((StructAbstract) struct).getNewStructObject();
    	}
        Iterator iter = struct.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();

            try
            {
	            Object retVal = CFPage._invokeUDF(mapFunc, mapFunc.getName(), cfpage, new Object[]{ keyname, value, struct });
	            result.put(keyname, retVal);
            } catch(Throwable throwable) 
            {
            	throw new RuntimeWrapper(throwable);
            }
        }
        return result;
    }

    /**
     * The accumulator is passed as the first argument, and each return value becomes the next
     * accumulator. Example: starting from 0 with a closure returning acc+value over {a:1,b:2}
     * gives 1 and then 3. An empty struct returns initialValue unchanged.
     */
    public static Object StructReduce(Map struct, UDFMethod reduceFunc, Object initialValue) {
        FusionContext fusionContext = FusionContext.getCurrent();
    	CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        Object result = initialValue;
        Iterator iter = struct.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();
            try 
            {
            	result = CFPage._invokeUDF(reduceFunc, reduceFunc.getName(), cfpage, new Object[]{ result, keyname, value, struct });
            } catch(Throwable throwable) {
            	throw new RuntimeWrapper(throwable);
            }
        }
        return result;
    }

    /**
     * Keeps an entry when the closure's return casts to true. A null return or a failed boolean
     * cast becomes InvalidReturnTypeForStructFilterException. A NeoException is rethrown as is,
     * and any other Throwable is wrapped in RuntimeWrapper.
     */
    public static Map StructFilter(Map s, UDFMethod closureFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        Map result_Struct = new Struct();
    	if (s instanceof StructAbstract) {
    		result_Struct = ((StructAbstract) s).getNewStructObject();
    	}
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();
            //invoke the specified functionName with the current key and value as first and second args respectively.
            try 
            {
            	Object retVal = CFPage._invokeUDF(closureFunc, closureFunc.getName(), cfpage, new Object[]{ keyname, value, s });
            	if (retVal == null) throw new InvalidReturnTypeForStructFilterException();
            	if (Cast._boolean(retVal)) result_Struct.put(keyname, value);
            } catch (Cast.BooleanConversionException ex) {
                throw new InvalidReturnTypeForStructFilterException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new InvalidReturnTypeForStructFilterException();
            } catch(Throwable throwable) {
    			if (throwable instanceof NeoException) {
    				throw (NeoException) throwable;
    			}
            	throw new RuntimeWrapper(throwable);
            }

        }
        return result_Struct;

    }

    /**
     * A key mapped to null is treated the same as a missing key.
     */
    public static Object StructFind(Map s, String key) {
        Object val = s.get(key);
        if (val == null)
            throw new IllegalStructAccessException(key);
        return val;
    }

    public static Array StructFindKey(Map s, String key, String scope) {
        return StructFindKeyRecursive(s, key, scope, "");
    }

    /**
     * At each level the search checks this struct's own key first, then each entry's array
     * elements that are structs, then each entry's value if it is a struct. Each match records
     * value, path and owner. Paths are dot-joined with 1-based array indexes, so a search for id
     * in {users:[{id:5}]} yields ".users[1].id". With ONE, the first hit is returned and
     * propagates up, because nested calls also return at most one element.
     */
    private static Array StructFindKeyRecursive(Map s, String key, String scope, String path) {
        Array array = new Array();

        // The scope is validated again at every recursion level. Nested calls receive the same
        // scope, so only the top call can fail on it.
        boolean stopAtFirstFind = false;
        if (scope.equalsIgnoreCase("ONE")) {
            stopAtFirstFind = true;
        } else if (!scope.equalsIgnoreCase("ALL")) {
            throw new InvalidSearchScopeException(scope);
        }

        // value
        Object tvalue = s.get(key);
        if (tvalue != null) {
        	Map m = StructNew();
            m.put("value", tvalue);
            // The path starts with a dot because the top call passes an empty path.
            m.put("path", path + "." + key);
            m.put("owner", s);
            array.addElement(m);
            if (stopAtFirstFind)
                return array;
        }

        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();
            if (CFPage.IsArray(value)) {
                // Lists are read with get; any other array value is read through
                // java.lang.reflect.Array.
                int aLen   = CFPage.ArrayLen(value);

                for (int x = 0; x < aLen; x++) {
                    Object aVal;
                    if (value instanceof List) {
                        aVal = ((List)value).get(x);
                    } else {
                        aVal = java.lang.reflect.Array.get(value, x);
                    }

                    if (IsStruct(aVal)) {
                        Array deeper = StructFindKeyRecursive( (Map) aVal, key, scope, path + "." + keyname + "[" + (x+1) + "]");
                        int size = deeper.size();
                        for (int xx = 0; xx < size; xx++) {
                            array.addElement( deeper.get(xx) );
                            if (stopAtFirstFind)
                                return array;
                        }
                    }
                }
            }

            if (IsStruct(value)) {
                Array deeper = StructFindKeyRecursive( (Map) value, key, scope, path + "." + keyname);
                int size = deeper.size();
                for (int x = 0; x < size; x++) {
                    array.addElement( deeper.get(x) );
                    if (stopAtFirstFind)
                        return array;
                }
            }

        }
        return array;
    }


    public static Array StructFindValue(Map s, String val, String scope) {
        return StructFindValueRecursive(s, val, scope, "");
    }

    /**
     * Matches simple values whose string form equals val, ignoring case, and records key, path and
     * owner. Example: {a:"Yes", b:{c:"yes"}} searched for "YES" with ALL yields key a at ".a" and
     * key c at ".b.c".
     */
    private static Array StructFindValueRecursive(Map s, String val, String scope, String path) {
        Array array = new Array();

        boolean stopAtFirstFind = false;
        if (scope.equalsIgnoreCase("ONE")) {
            stopAtFirstFind = true;
        } else if (scope.equalsIgnoreCase("ALL")) {
        } else {
            throw new InvalidSearchScopeException(scope);
        }

        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();

            // value
            if (CFPage.IsSimpleValue(value) &&
                value.toString().equalsIgnoreCase(val)) {
                Map m = StructNew();
                m.put("key", keyname);
                m.put("path", path + "." + keyname);
                m.put("owner", s);
                array.addElement(m);

                if (stopAtFirstFind)
                    return array;
            }

            if (CFPage.IsArray(value)) {
                int aLen = 0;
                // Java arrays are cast to Object[] both for their length and for each element
                // read.
                if (value.getClass().isArray()){
                    aLen = ((Object[]) value).length;
                } else {
                    aLen = CFPage.ArrayLen(value);
                }
                for (int x = 0; x < aLen; x++) {
                    Object aVal = null;
                    if (value.getClass().isArray()) aVal = ((Object[]) value)[x];
                    else aVal = ((List) value).get(x);
                    if (IsStruct(aVal)) {
                        Array deeper = StructFindValueRecursive( (Map) aVal, val, scope, path + "." + keyname + "[" + (x+1) + "]");
                        int size = deeper.size();
                        for (int xx = 0; xx < size; xx++) {
                            array.addElement( deeper.get(xx) );
                            if (stopAtFirstFind)
                                return array;
                        }
                    }
                }
            }

            if (IsStruct(value)) {
                Array deeper = StructFindValueRecursive( (Map) value, val, scope, path + "." + keyname);
                int size = deeper.size();
                for (int x = 0; x < size; x++) {
                    array.addElement( deeper.get(x) );
                    if (stopAtFirstFind)
                        return array;
                }
            }

        }
        return array;
    }

    /**
     * When overwrite is off, an existing key raises StructInsertException before anything is
     * written.
     */
    public static boolean StructInsert(Map s, String key, Object value, boolean allowOverwrite) {
        if (!allowOverwrite) {
            if (s.containsKey(key)) throw new StructInsertException(key);
        }
        s.put(key, value);
        return true;
    }

    public static boolean StructIsEmpty(Map s) {
        return s.isEmpty();
    }

    /**
     * The Array is pre-sized to the struct's entry count, and keys are added in keySet iteration
     * order.
     */
    public static Array StructKeyArray(Map struct) {
        Iterator i = struct.keySet().iterator();
        Array array = new Array(1, struct.size());

        while (i.hasNext()) {
            array.addElement( i.next() );
        }
        return array;
    }

    /**
     * A null value means absent. An empty-string value is confirmed with containsKey, and any
     * other non-null value counts as present.
     */
    static boolean StructKeyExists(Map struct, String key) {
        Object o = struct.get(key);

        if ("".equals(o))
            return struct.containsKey(key);
        else
            return o == null ? false : true;
    }

    /**
     * Uses a comma as the default delimiter.
     */
    public static String StructKeyList(Map struct) {
        return ArrayUtil.ArrayToList(struct.keySet(), ",");
    }

    public static String StructKeyList(Map struct, String delimiter) {
        return ArrayUtil.ArrayToList(struct.keySet(), delimiter);
    }

    public static FastHashtable StructNew() {
        return new Struct();
    }

    public static FastHashtable StructNewOrdered() {
        return new StructOrdered();
    }

    /**
     * Picks a sort value per entry: the value itself, or the value reached by the dot path through
     * nested maps, turned into a string. Keys sharing an equal sort value are grouped in
     * value_map, and the distinct values are collected in value_arr. After the distinct values are
     * sorted, keys are emitted group by group. Example: {a:3,b:1,c:3}, numeric ascending, gives
     * distinct values [3,1], sorted to [1,3], and the result [b,a,c]. An empty struct returns an
     * empty Array before the path is checked.
     */
    public static Array StructSort(Map struct, String sortType, String sortOrder, String path, boolean localeSensitive) {
        if (struct.isEmpty()) {
            return new Array();
        }

        Array value_arr = new Array();
        Map value_map = new HashMap();
        boolean blankPath = path.length() == 0;
        StringTokenizer tPath = null;
        Iterator i = struct.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();

            if (blankPath) {
                if (!CFPage.IsSimpleValue(value))
                    throw new StructSortValueNotSimpleException(keyname);
            } else {
                // With a path, every value must be a Map and every token must resolve to a
                // non-null value. For example, path "x.y" reads value.x.y, and the last value must
                // be simple.
                Map pointer = (Map) value;
                tPath = new StringTokenizer(path, ".");
                while (tPath.hasMoreTokens()) {
                    String token = tPath.nextToken();
                    Object newValue = pointer.get(token);
                    if (newValue == null)
                        throw new IllegalStructAccessException(token);

                    if (tPath.hasMoreTokens()) {
                        pointer = (Map) newValue;
                        continue;
                    } else {
                        if (!CFPage.IsSimpleValue(newValue)) {
                            throw new StructSortValueNotSimpleException(keyname);
                        } else {
                            value = newValue.toString();
                        }
                    }
                }
            }

            // The converted number is not kept; grouping and sorting below still work on the
            // original value.
            if (sortType.equalsIgnoreCase("numeric"))
                Cast._double(value);

            // value_map is a HashMap, so grouping depends on equals and hashCode; equal values
            // share one Array of key names.
            Array arr = (Array) value_map.get(value);
            if (arr == null) {
                arr = new Array(1, 1);
                value_arr.addElement(value);
                value_map.put(value, arr);
            }
            arr.addElement(keyname);
        }

        ArrayUtil.ArraySort(value_arr, sortType, sortOrder, localeSensitive);

        Array result_arr = new Array();
        int size = value_arr.size();
        for (int x = 0; x < size; x++) {
            Array m = (Array) value_map.get(value_arr.get(x));
            int msize = m.size();
            for (int j = 0; j < msize; j++) {
                result_arr.addElement( m.get(j) );
            }
        }
        return result_arr;
    }


    /**
     * Uses the same grouping scheme with the path fixed to empty, so every value must be simple.
     * The order of distinct values comes from ArraySort with the closure, and an empty struct
     * gives an empty Array.
     */
    public static Array StructSort(Map struct, UDFMethod sortFunc) {
        Array value_arr = new Array();
        Map value_map = new HashMap();
        String path = "";
        boolean blankPath = path.length() == 0;
        StringTokenizer tPath = null;
        Iterator i = struct.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object   value   = e.getValue();

            if (blankPath) {
                if (!CFPage.IsSimpleValue(value))
                    throw new StructSortValueNotSimpleException(keyname);
            } else {
                Map pointer = (Map) value;
                tPath = new StringTokenizer(path, ".");
                while (tPath.hasMoreTokens()) {
                    String token = tPath.nextToken();
                    Object newValue = pointer.get(token);
                    if (newValue == null)
                        throw new IllegalStructAccessException(token);

                    if (tPath.hasMoreTokens()) {
                        pointer = (Map) newValue;
                        continue;
                    } else {
                        if (!CFPage.IsSimpleValue(newValue)) {
                            throw new StructSortValueNotSimpleException(keyname);
                        } else {
                            value = newValue.toString();
                        }
                    }
                }
            }

            Array arr = (Array) value_map.get(value);
            if (arr == null) {
                arr = new Array(1, 1);
                value_arr.addElement(value);
                value_map.put(value, arr);
            }
            arr.addElement(keyname);
        }

        ArrayUtil.ArraySort(value_arr, sortFunc);

        Array result_arr = new Array();
        int size = value_arr.size();
        for (int x = 0; x < size; x++) {
            Array m = (Array) value_map.get(value_arr.get(x));
            int msize = m.size();
            for (int j = 0; j < msize; j++) {
                result_arr.addElement( m.get(j) );
            }
        }
        return result_arr;
    }


    /**
     * The key must already exist according to containsKey, otherwise IllegalStructAccessException
     * is raised and nothing is written.
     */
    static boolean StructUpdate(Map struct, String key, Object value) {
        if (!struct.containsKey(key))
            throw new IllegalStructAccessException(key);

        struct.put(key, value);
        return true;
    }


    /**
     * implementation of MemoryTrackable
     */
    public int getScopeType(){
        return -1;
    }
    
    /**
     * The proxy lives in the inherited mtProxy field, which this getter and the setter below
     * share.
     */
    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return mtProxy;
    }
    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
        mtProxy = mtp;
    }
     /**
     * Returns the iterator for the values in this struct.
     *
     * @return a <code>Iterator</code> on this object's values
     */
    public Iterator valuesIterator(){
        return values().iterator();
    }
	//	 Implementation of CFComparable Interface

     /**
     * Compares map against specified object instance for equality.
     *
     * @param o Object to be compared for equality with map
     * @param circularReferenceMap Stores the Object which have previously been
     *          compared
     */
    public boolean objectEquals(Object o,IdentityHashMap<Object,Map> circularReferenceMap){
        // Sizes must match, then each entry of this struct is checked against o. Two strings
        // compare ignoring case, CFComparable values recurse with circularReferenceMap passed
        // along, and all others use equals. A ClassCastException or NullPointerException raised
        // during the checks counts as not equal. Example: {a:"ABC"} equals {a:"abc"}.
        if (o == this)
            return true;
        
        if (!(o instanceof Map))
            return false;
        
        Map t = (Map) o;
        if (t.size() != size())
            return false;

        try {
            for (Iterator i = entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                Object key = e.getKey();
                Object value = e.getValue();
                Object otherVal = t.get(key);
                // A null value matches only when the other map also holds the key mapped to null.
                if (value == null) {
                    if ((otherVal != null) || !t.containsKey(key))
                        return false;
                } else {
                    if (otherVal == null)
                        return false;
                    if ((value instanceof String) && (otherVal instanceof String)) {
                        if(! value.toString().equalsIgnoreCase(otherVal.toString()))
                            return false;
                    } else if (value instanceof CFComparable) {
                        if (!((CFComparable) value).objectEquals(otherVal,circularReferenceMap))
                            return false;
                    } else {
                        if (!value.equals(otherVal))
                            return false;
                    }
                }
            }
            
        } catch (ClassCastException unused) {
            return false;
        } catch (NullPointerException unused) {
            return false;
        }
        return true;

    }

    /** Custom Neo Exception that denotes that the StructFilter closure in
     *  question returns a non Boolean Value.
     */
    public static class InvalidReturnTypeForStructFilterException extends ApplicationException {

        /**
         * Starts as the CF function name and is replaced with the member-function name when a
         * member call is in progress.
         */
        public String functionName = "StructFilter"; //Default
        /**
         * One shared mapper translates CF function names to member-function names for every
         * instance.
         */
        static AbstractMethodHandleMapper methodMapper = new StructHandleMapper();

        /**
         * Reads the current FusionContext at construction, so the exception must be created on a
         * thread that has one.
         */
        public InvalidReturnTypeForStructFilterException() {
            FusionContext fusionContext = FusionContext.getCurrent();

            //report the member function name when called as a member function
            if ( fusionContext.isMemberFuncCallInProcess()){
                functionName = methodMapper.getMemberFuncForCFFunc(functionName);
            }
        }
    }
}
