/*
 * Implements the runtime struct as a FastHashtable subclass, plus static functions that work on
 * any Map: append, copy, each/map/filter/reduce, recursive key and value search, sorting and key
 * listing. Java serialization goes through writeReplace, which stores only Serializable values in
 * a StructWrapper. The wrapper constructor copies those values back and clears initialized, so the
 * first get swaps any StructWrapper values for the structs found in the shared static
 * structWrapperMap. Subclasses override getNewStructObject, getNewMapObject and
 * getAdditionalMetadata, so copies and map or filter results keep the concrete struct kind and
 * ordering.
 */
package coldfusion.runtime;

import coldfusion.compiler.CFMLParserBase;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.java.AbstractMethodHandleMapper;
import coldfusion.runtime.java.StructHandleMapper;
import coldfusion.util.CaseInsensitiveMap;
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

public class Struct extends FastHashtable implements CloneableMap,
        MemoryTrackable, CFComparable {
    private static final String UNORDERED = "unordered";
    private static final String KEYS = "keys";
    /**
     * Metadata key that getAdditionalMetadata fills: this class sets it to "unordered", and
     * StructOrdered sets it to "insertion".
     */
    protected static final String ORDERED="ordered";
    // false while values restored from a StructWrapper still need resolving
    protected boolean initialized = true;
    /**
     * Static, so all Struct instances share it; keyed by StructWrapper and read back as Struct in
     * resolveCircularReference. As a WeakHashMap it loses an entry once its wrapper key is no
     * longer reachable. This class only reads it; it is handed out through getStructWrapperMap.
     */
    private static WeakHashMap structWrapperMap = new WeakHashMap();

    /**
     * Per-key metadata, exposed under "keys" by getMetaData; duplicate passes it to the copy by
     * reference, not as a copy.
     */
    Map metadata;

    public Struct() {
        super();
    }

    public Struct(int capacity) {
        super(capacity);
    }

    /**
     * initialized is cleared before the values are copied in, so the first get runs
     * resolveCircularReference over any StructWrapper values that came from the wrapper.
     */
    public Struct(StructWrapper wrapper) {
        initialized = false;
        initFromWrapper(wrapper);
    }

    /**
     * Factory hook used by duplicate, clone, StructMap and StructFilter so results match the
     * source's kind; StructOrdered overrides it to return StructOrdered.
     */
    public Struct getNewStructObject() {
        return new Struct();
    }

    public Struct getNewStructObject(int capacity) {
        return new Struct(capacity);
    }

    /**
     * Holds the serializable entries built by filterKeyValue; StructOrdered returns a
     * LinkedHashMap here so the wrapper keeps insertion order.
     */
    public Map getNewMapObject() {
        return new HashMap();
    }

    protected void initFromWrapper(StructWrapper wrapper) {
        putAll(wrapper.getMap());
    }

    /**
     * Synchronized so that only one thread runs the lazy resolution. Every lookup, including
     * containsKey, passes through here, so a struct rebuilt from a wrapper is resolved before any
     * value is returned.
     */
    public synchronized Object get(Object key){
        if(!initialized){
            resolveCircularReference();
            initialized = true;
        }
        return super.get(key);
    }

    public WeakHashMap getStructWrapperMap(){
        return structWrapperMap;
    }

    /**
     * Replaces any StructWrapper values with the structs they stand for,
     * resolving those structs recursively.
     */
    private void resolveCircularReference() {
        // Setting the flag before the loop is what stops cycles: if A holds B and B holds A,
        // resolving A calls B, B calls back into A, and A returns here at once instead of
        // recursing forever.
        if(initialized){
            return;
        }
        initialized = true;
        // Iterates the backing map directly, not through get, so the loop does not trigger
        // resolution again.
        for(Map.Entry<Key,Object> entry :map.entrySet()){
            Object value = entry.getValue();
            if(value instanceof StructWrapper){
                Struct ref = (Struct)structWrapperMap.get(value);
                ref.resolveCircularReference();
                ref.initialized = true;
                // Replacing the value through the entry changes no keys, so the iteration in
                // progress stays valid.
                entry.setValue(ref);
            }
        }
    }

    /**
     * Filters out all the Non Serializable value.
     * Example: If Struct has 'abc=>"1", "def=>Image(abc.jpg)'
     * this method will create a Map with 'abc=>"1"' and pass it to the StructWrapper Object
     * @return - the transient Object which will be serialized.
     */
    public Object writeReplace() {
        // Java serialization hook: the wrapper is written in place of this struct, carrying only
        // the filtered key/value map and the runtime class name.
        StructWrapper wrapper = new StructWrapper();
        Map result = filterKeyValue();
        wrapper.setMap(result);
        wrapper.setStructClassName(getClass().getName());
        return wrapper;
    }

    /**
     * Keys are stored as plain strings via getKeyString. Values that are not Serializable are left
     * out, and so are null values, because null fails instanceof.
     */
    private Map filterKeyValue() {
        Map result = getNewMapObject();
        for(Map.Entry<Key,Object> entry:map.entrySet()){
            Object value = entry.getValue();
            if (value instanceof Serializable) {
                result.put(entry.getKey().getKeyString(), value);
            }
        }
        return result;
    }

    /**
     * A key counts as present only if its value is non-null, so a key mapped to null reports
     * false. The key is normalized through Key.getInstance on its string form.
     */
    public boolean containsKey(Object key){
        return get(Key.getInstance(key.toString())) != null;
    }

    /**
     * Deep copy: this→result goes into refCache before the children are copied and the same cache
     * is passed down, so ObjectDuplicator sees the mapping for any reference back to this struct.
     * A null cache starts a new one.
     */
    public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {
        Struct result = getNewStructObject(size());
        if (refCache == null) {
            refCache = new IdentityHashMap();
        }
        refCache.put(this, result);
        for (Map.Entry<Key,Object> entry : map.entrySet()) {
            result.put(entry.getKey(), ObjectDuplicator.duplicate(entry.getValue(), refCache));
        }
        result.metadata = this.metadata;
        return result;
    }

    //// BIF implementations

    public static boolean IsStruct(Object variable) {
        // True for any Map, not only Struct instances.
        return (variable instanceof Map);
    }

    /**
     * Mutates and returns m. When overWriteFlag is false, keys already in m keep their values.
     * Example: m {a:1}, n {a:2,b:3}, flag false gives {a:1,b:3}; flag true gives {a:2,b:3}.
     */
    public static Map StructAppend(Map m, Map n, boolean overWriteFlag) {
        Iterator i = n.entrySet().iterator();
        while (i.hasNext()) {
            Entry entry = (Entry)i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (overWriteFlag || (
                    (!overWriteFlag && !m.containsKey(key)))) {
                m.put(key, value);
            }
        }
        return m;
    }

    /**
     * A LocalScope is emptied through clearVariables instead of clear; the result is always true.
     */
    public static boolean StructClear(Map m) {
        if (m instanceof coldfusion.runtime.LocalScope)
            ((coldfusion.runtime.LocalScope) m).clearVariables();
        else
            m.clear();
        return true;
    }

    /**
     * Cloneable maps are copied by Cloner; CloneNotSupportedException becomes
     * UnsupportedStructFunctionException naming the class, and a map that is not Cloneable gets
     * NoSuchMethodException.
     */
    public static Map StructCopy(Map struct) throws Throwable {
        if (struct instanceof Cloneable) {
            try {
                return (Map) Cloner.clone((Cloneable) struct);
            } catch (CloneNotSupportedException e) {
                String className = struct.getClass().getName();
                throw new UnsupportedStructFunctionException("StructCopy",
                        className);
            }
        }
        throw new NoSuchMethodException("clone");
    }

    /**
     * Shallow copy, except that list-based arrays (IsArray true but not a Java array) are copied
     * with ArrayUtil.copy, so the copy gets its own top-level lists. Nested structs and Java
     * arrays are shared, and metadata is not carried over.
     */
    public Object clone() {
        Map copy = getNewStructObject();
        Iterator i = entrySet().iterator();

        while (i.hasNext()) {
            Entry e = (Entry) i.next();
            Object val = e.getValue();
            if (CFPage.IsArray(val) && !val.getClass().isArray()) {
                copy.put(e.getKey(), ArrayUtil.copy((List) val));
            } else {
                copy.put(e.getKey(), val);
            }
        }
        return copy;
    }

    public static int StructCount(Map m) {
        return m.size();
    }

    /**
     * True if a non-null value was removed, or if indicateNotExisting is false. Example: a missing
     * key with indicateNotExisting true gives false.
     */
    public static boolean StructDelete(Map s, String key,
            boolean indicateNotExisting) {
        return s.remove(key) != null || !indicateNotExisting;
    }

    /**
     * Calls the closure with (key, value, struct) for each entry in iteration order; keys are cast
     * to String. The first Throwable stops the loop and is rethrown inside RuntimeWrapper.
     */
    public static void StructEach(Map s, UDFMethod closureFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            try {
                CFPage._invokeUDF(closureFunc, closureFunc.getName(), cfpage,
                        new Object[] { keyname, value, s });
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
    }

    /**
     * The result is a new struct of the same kind when the input is a Struct, otherwise a plain
     * Struct. Each closure return value is stored under the original key.
     */
    public static Map StructMap(Map struct, UDFMethod mapFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        Map result = new coldfusion.runtime.Struct();

        if (struct instanceof Struct)
            result = ((Struct) struct).getNewStructObject();

        Iterator iter = struct.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            try {
                Object retVal = CFPage._invokeUDF(mapFunc, mapFunc.getName(),
                        cfpage, new Object[] { keyname, value, struct });
                result.put(keyname, retVal);
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }

        return result;
    }

    /**
     * The accumulator is threaded through calls as (accumulator, key, value, struct). Example:
     * initial 0 and a closure returning acc+value over {a:1,b:2} gives 3. An empty map returns
     * initialValue unchanged.
     */
    public static Object StructReduce(Map struct,
            UDFMethod reduceFunc, Object initialValue) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object result = initialValue;

        Iterator iter = struct.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            try {
                result = CFPage._invokeUDF(reduceFunc, reduceFunc.getName(),
                        cfpage, new Object[] { result, keyname, value, struct });
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }

        return result;
    }

    /**
     * Keeps an entry when the closure result casts to boolean true. A null result, or one that
     * cannot be read as a boolean, raises InvalidReturnTypeForStructFilterException. NeoExceptions
     * pass through unchanged, and any other Throwable is wrapped in RuntimeWrapper.
     */
    public static Map StructFilter(Map s, UDFMethod closureFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        Map result_Struct = new Struct();

        if (s instanceof Struct)
            result_Struct = ((Struct) s).getNewStructObject();

        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            try {
                Object retVal = CFPage._invokeUDF(closureFunc,
                        closureFunc.getName(), cfpage, new Object[] { keyname,
                                value, s });
                if (retVal == null)
                    throw new InvalidReturnTypeForStructFilterException();
                if (Cast._boolean(retVal)) {
                    result_Struct.put(keyname, value);
                }
            } catch (Cast.BooleanConversionException ex) {
                throw new InvalidReturnTypeForStructFilterException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new InvalidReturnTypeForStructFilterException();
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException)
                    throw (NeoException) throwable;
                else
                    throw new RuntimeWrapper(throwable);
            }
        }
        return result_Struct;
    }

    /**
     * A null value is treated the same as a missing key and raises IllegalStructAccessException.
     */
    public static Object StructFind(Map s, String key) {
        Object val = s.get(key);
        if (val == null) {
            throw new IllegalStructAccessException(key);
        }
        return val;
    }

    public static Array StructFindKey(Map s, String key, String scope) {
        return StructFindKeyRecursive(s, key, scope, "");
    }

    /**
     * The scope is checked at every level: "ONE" returns after the first match, "ALL" collects
     * every match, and anything else throws. The direct hit at this level comes first, then arrays
     * of structs and nested structs are searched depth-first. Each result holds value, path and
     * owner.
     */
    private static Array StructFindKeyRecursive(Map s, String key,
            String scope, String path) {
        Array array = new Array();

        boolean stopAtFirstFind = false;
        if (scope.equalsIgnoreCase("ONE"))
            stopAtFirstFind = true;
        else if (!scope.equalsIgnoreCase("ALL")) {
            throw new InvalidSearchScopeException(scope);
        }

        Object tvalue = s.get(key);
        if (tvalue != null) {
            Map m = StructNew();
            m.put("value", tvalue);
            // Keys that are simple identifiers use dot form, others bracket form. Example: key "x"
            // under path ".a" gives ".a.x", while key "my key" gives ".a[\"my key\"]".
            if (!(CFMLParserBase.isValidSimpleIdentifier(key))) {
                m.put("path", path + "[\""+ key + "\"]");
            } else {
                m.put("path", path + "." + key);
            }
            m.put("owner", s);
            array.addElement(m);
            if (stopAtFirstFind)
                return array;
        }

        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();

            // Handles both List arrays and Java arrays, the latter through reflection. Paths use
            // 1-based indexes, so the second element of items gives ".items[2]".
            if (CFPage.IsArray(value)) {
                int aLen = CFPage.ArrayLen(value);
                for (int x = 0; x < aLen; x++) {
                    Object aVal;
                    if (value instanceof List) {
                        aVal = ((List)value).get(x);
                    } else {
                        aVal = java.lang.reflect.Array.get(value, x);
                    }
                    if (IsStruct(aVal)) {
                        String recursePath;
                        if(!(CFMLParserBase.isValidSimpleIdentifier(keyname))){
                            recursePath = path + "[\""+ keyname + "\"][" + (x + 1) + "]";
                        }else {
                            recursePath = path + "." + keyname + "[" + (x + 1) + "]";
                        }
                        Array deeper = StructFindKeyRecursive((Map) aVal, key,
                                scope, recursePath);
                        int size = deeper.size();
                        for (int xx = 0; xx < size; xx++) {
                            array.addElement(deeper.get(xx));
                            if (stopAtFirstFind)
                                return array;
                        }
                    }
                }
            }
            if (IsStruct(value)) {
                String recursePath;
                if(!(CFMLParserBase.isValidSimpleIdentifier(keyname))){
                    recursePath = path + "[\""+ keyname + "\"]";
                } else {
                    recursePath = path + "." + keyname;
                }
                Array deeper = StructFindKeyRecursive((Map) value, key, scope,
                        recursePath);
                int size = deeper.size();
                for (int x = 0; x < size; x++) {
                    array.addElement(deeper.get(x));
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
     * Simple values are matched against val with a case-insensitive compare of their string form.
     * Results hold key, path and owner but no value, and paths here always use dot form. Scope
     * rules match StructFindKeyRecursive.
     */
    private static Array StructFindValueRecursive(Map s, String val,
            String scope, String path) {
        Array array = new Array();

        boolean stopAtFirstFind = false;
        if (scope.equalsIgnoreCase("ONE"))
            stopAtFirstFind = true;
        else if (!scope.equalsIgnoreCase("ALL"))
            throw new InvalidSearchScopeException(scope);

        Iterator i = s.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();

            // simple values
            if (CFPage.IsSimpleValue(value)
                    && value.toString().equalsIgnoreCase(val)) {
                Map m = StructNew();
                m.put("key", keyname);
                m.put("path", path + "." + keyname);
                m.put("owner", s);
                array.addElement(m);
                if (stopAtFirstFind)
                    return array;
            }

            // arrays
            if (CFPage.IsArray(value)) {
                int aLen = 0;
                if (value.getClass().isArray()) {
                    aLen = ((Object[]) value).length;
                } else {
                    aLen = CFPage.ArrayLen(value);
                }
                for (int x = 0; x < aLen; x++) {
                    Object aVal = null;
                    if (value.getClass().isArray()) {
                        aVal = ((Object[]) value)[x];
                    } else {
                        aVal = ((List) value).get(x);
                    }

                    if (IsStruct(aVal)) {
                        Array deeper = StructFindValueRecursive((Map) aVal, val,
                                scope, path + "." + keyname + "[" + (x + 1)
                                        + "]");
                        int size = deeper.size();
                        for (int xx = 0; xx < size; xx++) {
                            array.addElement(deeper.get(xx));
                            if (stopAtFirstFind)
                                return array;
                        }
                    }
                }
            }

            // recurse structs
            if (IsStruct(value)) {
                Array deeper = StructFindValueRecursive((Map) value, val, scope,
                        path + "." + keyname);
                int size = deeper.size();
                for (int x = 0; x < size; x++) {
                    array.addElement(deeper.get(x));
                    if (stopAtFirstFind)
                        return array;
                }
            }

        }
        return array;
    }

    /**
     * On a Struct, containsKey ignores null-valued keys, so such a key can be written even when
     * allowOverwrite is false. Always returns true when it does not throw.
     */
    public static boolean StructInsert(Map s, String key, Object value,
            boolean allowOverwrite) {
        if (!allowOverwrite && s.containsKey(key)) {
            throw new StructInsertException(key);
        }

        s.put(key, value);
        return true;
    }

    public static boolean StructIsEmpty(Map s) {
        return s.isEmpty();
    }

    /**
     * Keys are added in the map's keySet iteration order.
     */
    public static Array StructKeyArray(Map struct) {
        Iterator i = struct.keySet().iterator();
        Array array = new Array(1, struct.size());
        while (i.hasNext()) {
            array.addElement(i.next());
        }
        return array;
    }

    /**
     * An empty-string value is confirmed with containsKey; any other value counts as existing only
     * when non-null, so null-valued keys report false.
     */
    static boolean StructKeyExists(Map struct, String key) {
        Object o = struct.get(key);
        if (("").equals(o))
            return struct.containsKey(key);
        else {
            return (o != null);
        }
    }

    /**
     * Comma-joined keys in keySet order; the overload below takes any delimiter.
     */
    public static String StructKeyList(Map struct) {
        return ArrayUtil.ArrayToList(struct.keySet(), ",");
    }

    public static String StructKeyList(Map struct, String delimiter) {
        return ArrayUtil.ArrayToList(struct.keySet(), delimiter);
    }

    public static FastHashtable StructNew() {
        // return an empty struct
        return new Struct();
    }

    public static FastHashtable StructNewOrdered() {
        return new StructOrdered();
    }

    public static FastHashtable StructNewSorted() {
        return new StructSorted();
    }

    public static FastHashtable StructNewSorted(UDFMethod method) {
        return new StructSorted(method);
    }

    /**
     * An empty or null type defaults to "text" and an empty or null order to "asc", and both are
     * checked case-insensitively. Example: (null, "", false) builds a text/asc sorted struct,
     * while ("date", …) throws InvalidStructSortTypeException.
     */
    public static FastHashtable StructNewSorted(String sortType, String sortOrder,
            boolean localeSensitive) {
        if (sortType == null || sortType.length() == 0) {
            sortType = "text";
        }
        if (!("text".equalsIgnoreCase(sortType) || "numeric"
                .equalsIgnoreCase(sortType))) {
            throw new InvalidStructSortTypeException(sortType);
        }

        if (sortOrder == null || sortOrder.length() == 0) {
            sortOrder = "asc";
        }

        if (!("asc".equalsIgnoreCase(sortOrder) || "desc"
                .equalsIgnoreCase(sortOrder))) {
            throw new InvalidOrderTypeException(sortOrder);
        }

        return new StructSorted(sortType, sortOrder, localeSensitive);
    }

    /**
     * Returns the keys ordered by their values. value_map groups keys by equal value, so each
     * distinct value is sorted once, and keys sharing a value come out together in the struct's
     * iteration order. Example: {x:3,y:1,z:3} numeric asc gives [y, x, z].
     */
    public static Array StructSort(Map struct, String sortType,
            String sortOrder, String path, boolean localeSensitive) {
        if (struct.isEmpty()) {
            return new Array();
        }

        // chashmap keyed by target field
        // values are tuples of the keys which match that target

        Array value_arr = new Array();
        Map value_map = new HashMap();
        boolean blankPath = path.length() == 0;
        StringTokenizer tPath = null;

        Iterator i = struct.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();

            if (blankPath) {
                if (!CFPage.IsSimpleValue(value)) {
                    throw new StructSortValueNotSimpleException(keyname);
                }
            } else {
                // With a dotted path, each value must be a Map. Example: path "a.b" sorts by
                // value.a.b; a missing step throws IllegalStructAccessException, and the final
                // value must be simple and is replaced by its string form.
                Map pointer = (Map) value;
                tPath = new StringTokenizer(path, ".");
                while (tPath.hasMoreTokens()) {
                    String token = tPath.nextToken();
                    Object newValue = pointer.get(token);
                    if (newValue == null) {
                        throw new IllegalStructAccessException(token);
                    }

                    if (tPath.hasMoreTokens()) {
                        pointer = (Map) newValue;
                    } else {
                        if (!CFPage.IsSimpleValue(newValue)) {
                            throw new StructSortValueNotSimpleException(keyname);
                        } else {
                            value = newValue.toString();
                        }
                    }
                }
            }

            // Called only to validate: a value that is not numeric throws here, before any
            // sorting.
            if (sortType.equalsIgnoreCase("numeric"))
                Cast._double(value);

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
            for (int j = 0; j < msize; j++)
                result_arr.addElement(m.get(j));
        }
        return result_arr;
    }

    /**
     * Same grouping as the other StructSort, but ordered by the comparator UDF. path is fixed to
     * empty, so every value must itself be simple. An empty struct falls through to an empty
     * array.
     */
    public static Array StructSort(Map struct, UDFMethod sortFunc) {
        // chashmap keyed by target field
        // values are tuples of the keys which match that target

        Array value_arr = new Array();
        Map value_map = new HashMap();
        String path = "";
        boolean blankPath = path.length() == 0;
        StringTokenizer tPath = null;

        Iterator i = struct.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();

            if (blankPath) {
                if (!CFPage.IsSimpleValue(value)) {
                    throw new StructSortValueNotSimpleException(keyname);
                }
            } else {
                Map pointer = (Map) value;
                tPath = new StringTokenizer(path, ".");
                while (tPath.hasMoreTokens()) {
                    String token = tPath.nextToken();
                    Object newValue = pointer.get(token);
                    if (newValue == null) {
                        throw new IllegalStructAccessException(token);
                    }

                    if (tPath.hasMoreTokens()) {
                        pointer = (Map) newValue;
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
            for (int j = 0; j < msize; j++)
                result_arr.addElement(m.get(j));
        }
        return result_arr;
    }

    /**
     * Only replaces existing keys; a key that containsKey does not see raises
     * IllegalStructAccessException.
     */
    static boolean StructUpdate(Map struct, String key, Object value) {
        if (!struct.containsKey(key)) {
            throw new IllegalStructAccessException(key);
        } else {
            struct.put(key, value);
            return true;
        }
    }

    public int getScopeType() {
        return -1;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return mtProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
        mtProxy = mtp;
    }

    public Iterator valuesIterator() {
        return values().iterator();
    }

    /**
     * Requires equal size, then checks each entry. A null value matches only a present key that
     * also maps to null. Strings compare case-insensitively, so {a:"X"} equals {a:"x"}.
     * CFComparable values get the same circularReferenceMap, and other values use equals.
     * ClassCastException or NullPointerException from the other map yields false.
     */
    public boolean objectEquals(Object o,
            IdentityHashMap<Object, Map> circularReferenceMap) {
        if (o == this)
            return true;
        if (!(o instanceof Map))
            return false;
        Map t = (Map) o;
        if (t.size() != this.size())
            return false;
        try {
            Iterator i = entrySet().iterator();
            while(i.hasNext()) {
                Entry e = (Entry)i.next();
                Object key = e.getKey();
                Object value = e.getValue();
                Object otherVal = t.get(key);
                if (value==null) {
                    if(otherVal!=null || !t.containsKey(key))
                            return false;
                }
                else if(otherVal==null)
                    return false;
                else if(value instanceof String && otherVal instanceof String){
                    if(!value.toString().equalsIgnoreCase(otherVal.toString()))
                        return false;
                }
                else if(value instanceof CFComparable){
                    if(!((CFComparable)value).objectEquals(otherVal, circularReferenceMap))
                        return false;
                }
                else if (!value.equals(otherVal)){
                    return false;
                }
                
            }
        } catch (ClassCastException unused) {
            return false;
        } catch (NullPointerException unused) {
            return false;
        }
        return true;

    }

    
    /**
     * functionName starts as "StructFilter" and is replaced by the methodMapper's member-function
     * name when a member function call is in progress on the current FusionContext.
     */
    public static class InvalidReturnTypeForStructFilterException extends ApplicationException {
        public String functionName = "StructFilter";

        static AbstractMethodHandleMapper methodMapper = new StructHandleMapper();
        public InvalidReturnTypeForStructFilterException(){
         if(FusionContext.getCurrent().isMemberFuncCallInProcess()){
             functionName = methodMapper.getMemberFuncForCFFunc(functionName);
         }
        }
    }
    
    
    /**
     * Return the final metadata
     *
     */
    public final Map getMetaData(){
        // Starts from getAdditionalMetadata (the ordered flag) and adds the per-key metadata under
        // "keys" when set. A fresh map is created only if an override returns null.
        Map copy = getAdditionalMetadata();
        if(metadata != null) {
            if(copy==null) {
                copy = new CaseInsensitiveMap();
            }
            copy.put(KEYS,metadata);
        }
        return copy;
    }
    
    /**
     * Set the metadata on the struct object.
     * {In case someone re-sets the struct key's meta.keys. we replace struct meta., not a new Struct}
     */
    public void setMetaData(Map metadata){
        // When the given map holds a Map under "keys", only that inner map is kept, so passing
        // back a getMetaData result restores the key metadata and drops the ordered entry. Any
        // other map, or null, is stored as-is.
        if(metadata!=null && metadata.containsKey(KEYS ) && (metadata.get(KEYS ) instanceof Map)){
            this.metadata = (Map)metadata.get(KEYS );
        }else{
            this.metadata = metadata;
        }
    }
    
    /**
     * Get additional struct metadata
     */
    protected Map getAdditionalMetadata() {
        // Returns a new map on each call, because getMetaData writes "keys" into it.
        Map metadata = new CaseInsensitiveMap();
        metadata.put(ORDERED, UNORDERED);
        return metadata;
    }
}
