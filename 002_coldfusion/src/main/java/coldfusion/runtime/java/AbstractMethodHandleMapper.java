package coldfusion.runtime.java;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AbstractMethodHandleMapper is an mapper class created for harness the capabilities of java.lang.invoke.MethodHandles API for
 * creating DynamicMethodhanlde. As an input parameter ,it uses the Method object for containing all the details of the recepective
 * method needed for creating a method handle.
 */
public abstract class AbstractMethodHandleMapper {

    /**
     * Lowercase member-function name, then stored argument count, then handle. The count is one
     * less than the Java parameter count (see addMethodHandle).
     */
    private Map<String, Map<Integer, MethodHandleData>> mMethodHandleMap = new HashMap<String, Map<Integer, MethodHandleData>>();
    protected HashMap<String, String> methodMapping = new HashMap<String, String>(40);
    static Class targetedClazz = CFPage.class;
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    /**
     * Built once when the class loads. Keys are lowercased public CFPage method names. A value is
     * a single Method, or a List of Methods when overloads (or names differing only in case) share
     * a key.
     */
    protected static HashMap<String, Object> CFMethods = new HashMap<String, Object>(300);
    static {
        Method[] cfMethods = (CFPage.class).getMethods();

        for (Method cfMethod : cfMethods) {
            Object tempMethod = CFMethods.get(cfMethod.getName().toLowerCase());
            if (tempMethod == null) {
                CFMethods.put(cfMethod.getName().toLowerCase(), cfMethod);
            } else {
                if (tempMethod instanceof List) {
                    ((List) tempMethod).add(cfMethod);
                } else {
                    // The second method under a key turns the single entry into a list. Later ones
                    // are appended to it.
                    Method oriMethod = (Method) tempMethod;
                    List<Method> methodList = new LinkedList<Method>();
                    methodList.add(oriMethod);
                    methodList.add(cfMethod);
                    CFMethods.put(cfMethod.getName().toLowerCase(), methodList);
                }
            }

        }

    }

    /**
     * AbstractMethodHandleMapper the Constructor will define the mapping between the cf func (user callable) with the func in
     * java, then those details will be used to prepare a method handler
     */
    public AbstractMethodHandleMapper() {
        // Order matters. Subclass mappings can overwrite generic ones with the same key, and
        // handles are built only from the combined map. Because this runs in the constructor,
        // defineMethodMapping must not rely on subclass instance fields, which are not yet
        // initialized.
        defineGenericMethodMapping();
        defineMethodMapping();
        loadMethodHandles();// load all the details from java to MethodHandle

    }

    /**
     * defineGenericMethodMapping will be used for define most of the generic method mapping
     */
    protected void defineGenericMethodMapping() {
        methodMapping.put("Duplicate", "duplicate");
        methodMapping.put("SerializeJSON", "toJSON");

    }

    /**
     * Child of this class, we need to implement this for specific type of methodnames mapping
     */
    public abstract void defineMethodMapping();

    /**
     * Returns null for an unknown name. Throws WrongParameterNumberException when the name is
     * known but has no handle for that count.
     */
    public MethodHandleData getMethodHandler(String methodName, int paramCount) {
        methodName = methodName.toLowerCase();
        Map<Integer, MethodHandleData> map = mMethodHandleMap.get(methodName);
        if (map != null) {
            MethodHandleData retValue = map.get(paramCount);
            if (retValue == null) {
                String validParamRangeInfo = ConstructValidParamRangeInfo(map.keySet());
                throw new WrongParameterNumberException(methodName, paramCount, validParamRangeInfo);
            } else {
                return retValue;
            }
        } else {
            return null;
        }
    }

    protected void addMethodHandle(String methodName, MethodHandleData methodHandleData, int paramCount) {
        Map mHandle = mMethodHandleMap.get(methodName);
        // The stored count is one less than the Java parameter count. A two-parameter method is
        // found under 1, and a zero-parameter one under -1.
        --paramCount;
        if (mHandle == null) {
            HashMap map = new HashMap(3);
            map.put(paramCount, methodHandleData);
            mMethodHandleMap.put(methodName, map);
        } else {
            // An overload with the same count replaces the handle stored earlier.
            mHandle.put(paramCount, methodHandleData);
        }

    }

    /**
     * loadMethodHandles will be method which going to prepare the Method Handle and it will keep them ready for using them later
     */
    public void loadMethodHandles() {
        Iterator<Map.Entry<String, String>> itr = methodMapping.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> methodEntry = itr.next();
            String cffunctionName = methodEntry.getKey().toLowerCase();
            Object methodRef = CFMethods.get(cffunctionName);
            if (methodRef instanceof List) {
                List<Method> methodList = (List<Method>) methodRef;
                for (Method method : methodList) {

                    createMethodHandle(method, methodEntry.getValue());

                }
            } else {
                if (methodRef == null) {
                    // Mapped names with no matching CFPage method are only printed and skipped.
                    System.out.println("cffunctionName for which method is null: " + cffunctionName);
                } else {
                    createMethodHandle((Method) methodRef, methodEntry.getValue());
                }
            }
        }

    }

    private void createMethodHandle(Method method, String mappedFuncName) {
        MethodHandleData mData = null;
        try {
            MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            MethodHandle mh;
            if (isStatic) {
                mh = lookup.findStatic((Class<?>) targetedClazz, method.getName(), mt);
            } else {
                mh = lookup.findVirtual((Class<?>) targetedClazz, method.getName(), mt);
            }

            mData = new MethodHandleData(mh, isStatic, mappedFuncName);
        } catch (Exception e) {
            // On failure mData stays null and is still registered, so getMethodHandler reports
            // that count as a wrong parameter number.
            System.out.println("error for method:" + method.getName());
        }

        // Keyed by the lowercased member name, not the CF function name.
        addMethodHandle(mappedFuncName.toLowerCase(), mData, method.getParameterTypes().length);

    }

    /**
     * Return the Memebr function name for the cffunction These details is required in-order to check the calling convension i.e
     * whether the member function or member function.
     * 
     * @param cfFunc
     * @return
     */
    public String getMemberFuncForCFFunc(String cfFunc) {
        // Exact-case lookup, unlike getMethodHandler. For example, "ArrayLen" gives "len", while
        // "arraylen" comes back unchanged.
        String memFunc = methodMapping.get(cfFunc);
        if (memFunc == null) {
            memFunc = cfFunc;// original function name will be returned in case if its not existing.
        }

        return memFunc;
    }

    /**
     * Builds the valid parameter range text used by the wrong parameter number exception
     * 
     * @param paramCountSet : set of the valid method parameter count
     * @return String containing the min and max number of arguments to be used for cffunction call
     */
    private String ConstructValidParamRangeInfo(Set paramCountSet) {
        // The set must be non-empty. Callers only pass key sets of maps that hold at least one
        // entry.
        Iterator paramIterator = paramCountSet.iterator();
        int minParamCount = (Integer) paramIterator.next();
        int maxParamCount = minParamCount;
        int pCount;
        while (paramIterator.hasNext()) {
            pCount = (Integer) paramIterator.next();
            if (minParamCount > pCount) {
                minParamCount = pCount;
            } else if (maxParamCount < pCount) {
                maxParamCount = pCount;
            }
        }

        // For example, {1, 3} gives "1  to 3" and {2} gives "2 ".
        String rangeString = minParamCount + " ";
        if (minParamCount != maxParamCount) {
            rangeString = rangeString + " to " + maxParamCount;
        }

        return rangeString;
    }

    public static class WrongParameterNumberException extends ApplicationException {
        /**
         * The name of the function this exception involves
         */
        public String func;

        /**
         * The number of parameters that this function was called with
         */
        public int paramCount;

        /**
         * a string indicating to the user which valid parameter range the function supports
         */
        public String validParamInfo;

        public WrongParameterNumberException(String methodName, int pCount, String validParamInfo) {
            this.func = methodName;
            this.paramCount = pCount;
            this.validParamInfo = validParamInfo;
        }
    }
}
