/*
 * Turns a CFML call of a web service operation into a reflective call on a generated stub. Calls
 * by position are turned into a map keyed "1", "2" and so on, and all calls meet in invoke(String,
 * Map, PageContext). That method asks MethodParam for the parameter names and types by argument
 * count, finds the stub method, and fills each argument by name or else by position. Each argument
 * is converted through toParam, which tries convertParam's engine hooks before a plain cast. It
 * then applies any credentials set on the proxy, logs, calls getResult, and maps the result back
 * recursively with convertResult. The stub, the parameter information and the pool are fixed at
 * construction; the user name and password are set afterwards and used on every call.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;
import coldfusion.util.SoftPool;
import coldfusion.xml.XmlNodeList;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

import org.w3c.dom.Document;

/**
 * A web service seen from CFML: calls an operation of the generated stub with CFML values and
 * turns the result back into CFML values. The engine specific parts (credentials, SOAP headers,
 * and how structs, queries, XML and arrays travel) are left to the Axis 1 and Axis 2 proxies.
 */
public abstract class ServiceProxy implements Invokable {

    /**
     * The stub the operations are called on; method lookup and bean conversion reflect on its
     * class.
     */
    private final Object service;
    /**
     * Gives the parameter names and types of an operation for a given argument count.
     */
    private final MethodParam methodParam;
    /**
     * The stub pool of the port the stub belongs to, as passed in by Axis1ServiceInfo.
     */
    private final SoftPool pool;
    /**
     * When set, the credentials are applied to the stub before every call.
     */
    private String username;
    private String password;

    protected ServiceProxy(Object service, MethodParam mp, SoftPool pool) {
        this.service = service;
        this.methodParam = mp;
        this.pool = pool;
    }

    public Object getService() {
        return service;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** ws.operation(a, b) in CFML: the arguments by position. */
    public Object invoke(String method, Object[] args, NeoPageContext pageContext) {
        // Insertion order is kept, and the positional fallback in invoke relies on it. ws.add(2,
        // 3) becomes {"1": 2, "2": 3}, and since no parameter is named "1" or "2" both arguments
        // are matched by position.
        Map positional = new LinkedHashMap();
        for (int i = 0; args != null && i < args.length; i++) {
            positional.put(String.valueOf(i + 1), args[i]);
        }
        // The cast selects the PageContext overload; without it the call would resolve to this
        // same method.
        return invoke(method, positional, (PageContext) pageContext);
    }

    /** ws.operation(name=value) in CFML. */
    public Object invoke(String method, Map args, NeoPageContext pageContext) {
        // Same cast reason: the NeoPageContext overload would otherwise call itself.
        return invoke(method, args, (PageContext) pageContext);
    }

    /**
     * The keys are upper case, and TYPE is always "webservice".
     */
    public Object getMetadata() {
        Map metadata = new LinkedHashMap();
        metadata.put("NAME", getName());
        metadata.put("TYPE", "webservice");
        return metadata;
    }

    /** The stub's class, named after the service's port type. */
    public String getName() {
        return service.getClass().getName();
    }

    /**
     * Calls the operation with the arguments, matched to the operation's parameters by name (any
     * case) or else by position, and returns the result as CFML data.
     */
    public Object invoke(String action, Map args, PageContext pageContext) {
        // A null argument map counts as zero arguments.
        int size = args == null ? 0 : args.size();
        String[] names = methodParam.getParamNames(action, size);
        Class[] types = methodParam.getParamTypes(action, size);
        // Either lookup returning null means the service has no operation of that name with this
        // many arguments.
        if (names == null || types == null) {
            throw new ServiceMethodNotFoundException(action, size);
        }
        Method method = findMethod(action, types);
        // Values in the map's iteration order, used for the positional fallback; for the
        // positional invoke this is the call order.
        Object[] values = args == null ? new Object[0] : args.values().toArray();
        Object[] newargs = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // The name is tried first and matched in any case.
            Object value = i < names.length ? byName(args, names[i]) : null;
            // Falls back to position only when the parameter has no name or no key matches it at
            // all. A key that is present with a null value stays null and does not take the
            // positional value.
            if (value == null && (i >= names.length || !hasName(args, names[i]))) {
                value = values[i];
            }
            newargs[i] = toParam(value, types[i]);
        }
        // Credentials are pushed onto the stub right before the call, so a change of user takes
        // effect on the next invoke.
        if (username != null) {
            setUserNameAndPassword(service, username, password);
        }
        logInfoMessage();
        Object result = getResult(action, service, method, newargs);
        // A null result is returned as null; any other result is converted using the Java method's
        // declared return type.
        return result == null ? null : convertResult(result, method.getReturnType());
    }

    private Method findMethod(String action, Class[] types) {
        Method[] methods = service.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The name is matched in any case, and the parameter types must equal MethodParam's
            // types exactly and in order; the first such method in getMethods order wins.
            if (methods[i].getName().equalsIgnoreCase(action) && java.util.Arrays.equals(methods[i].getParameterTypes(), types)) {
                return methods[i];
            }
        }
        // Reports the stub parameter count, not the number of arguments given.
        throw new ServiceMethodNotFoundException(action, types.length);
    }

    private static boolean hasName(Map args, String name) {
        // Keys are compared as strings, ignoring case; used to tell a missing name from one that
        // is present with a null value.
        for (Iterator it = args.keySet().iterator(); it.hasNext();) {
            if (name.equalsIgnoreCase(String.valueOf(it.next()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first key equal to the name ignoring case; null for no match or for
     * a null value, which callers tell apart with hasName.
     */
    private static Object byName(Map args, String name) {
        for (Iterator it = args.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (name.equalsIgnoreCase(String.valueOf(e.getKey()))) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Tries the engine-aware convertParam, then a plain Cast._cast, and finally passes the value
     * unchanged, leaving the reflective call to accept or reject it. A null stays null.
     */
    private Object toParam(Object value, Class type) {
        if (value == null) {
            return null;
        }
        Object converted = convertParam(value, type);
        if (converted != null) {
            return converted;
        }
        try {
            return Cast._cast(value, type);
        } catch (RuntimeException e) {
            return value;
        }
    }

    /**
     * A CFML value as the stub's parameter type, or null when no conversion applies.
     */
    public Object convertParam(Object value, Class type) {
        // The order of the checks decides the conversion: dates, arrays, queries, XML, maps and
        // components are tried before the plain instance check. A struct meant for a Map parameter
        // therefore goes through convertMap rather than passing as is.
        if (value == null) {
            return null;
        }
        Class stubClass = service.getClass();
        try {
            if (isDate(value, type)) {
                Calendar c = Calendar.getInstance();
                // A Calendar in the default time zone holds the same instant. A value that is not
                // a Date ends up as a ClassCastException in the generic catch below, which returns
                // null.
                c.setTime((Date) value);
                return c;
            }
            if (isArray(value, type)) {
                return convertArray(type, (Array) value, stubClass);
            }
            if (value instanceof QueryTable) {
                return convertQuery(type, (QueryTable) value, stubClass);
            }
            if (value instanceof XmlNodeList) {
                return convertXml(value, type, stubClass);
            }
            if (isMapType(value, type)) {
                return convertMap(value, type, stubClass);
            }
            if (isCFComponent(value, type)) {
                // A component value becomes a new bean of the parameter type, filled through its
                // setters.
                return toBean((Map) value, type);
            }
            if (type.isInstance(value)) {
                return value;
            }
            // Simple targets such as int, String, Integer or Boolean are cast; a failed cast lands
            // in the catch below and gives null.
            if (type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class) {
                return Cast._cast(value, type);
            }
        } catch (ApplicationException e) {
            // Application errors from the hooks reach the caller; any other exception just means
            // this path could not convert the value.
            throw e;
        } catch (Exception e) {
            // no conversion applies
        }
        return null;
    }

    /** A struct as a bean of the stub: each key sets the property of that name (any case). */
    private Object toBean(Map struct, Class type) throws Exception {
        // The bean class needs a public no-argument constructor; otherwise the exception reaches
        // convertParam's catch and the struct gets no conversion there.
        Object bean = type.newInstance();
        Method[] methods = type.getMethods();
        for (Iterator it = struct.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Key firstName looks for setFirstName in any case, e.g. setFIRSTNAME. The first
            // one-argument method of that name wins, and keys without a setter are ignored.
            String setter = "set" + e.getKey();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equalsIgnoreCase(setter) && methods[i].getParameterTypes().length == 1) {
                    // Values are converted recursively for the setter's parameter type, so nested
                    // structs become nested beans.
                    methods[i].invoke(bean, new Object[] { toParam(e.getValue(), methods[i].getParameterTypes()[0]) });
                    break;
                }
            }
        }
        return bean;
    }

    /**
     * A stub result as CFML data: maps become structs, query beans queries, documents XML,
     * calendars dates, arrays CFML arrays and beans structs of their properties.
     */
    public Object convertResult(Object value, Class type) {
        if (value == null) {
            return null;
        }
        // Query beans are checked first, so they become queries rather than structs of their
        // properties.
        if (value instanceof QueryBean || value instanceof DocumentQueryBean) {
            return createQuery(value);
        }
        if (value instanceof Map) {
            return createStruct(value);
        }
        if (value instanceof Document) {
            return createXmlNodeList(value);
        }
        if (value instanceof org.apache.axis.encoding.AnyContentType) {
            return value; // any XML content: its caller reads the elements (cfsharepoint)
        }
        if (value instanceof Calendar) {
            // Calendar and Date results become OleDateTime; a value that is already an OleDateTime
            // passes through unchanged.
            return new OleDateTime(((Calendar) value).getTime());
        }
        if (value instanceof Date && !(value instanceof OleDateTime)) {
            return new OleDateTime((Date) value);
        }
        if (value.getClass().isArray() && !(value instanceof byte[])) {
            Object handled = handleArray(value, type);
            // The hooks decline by returning their argument itself, which is detected by identity.
            if (handled != value) {
                return handled;
            }
            Array a = new Array();
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                Object v = java.lang.reflect.Array.get(value, i);
                // Each element is converted by its own runtime class, so nested arrays, beans and
                // dates are converted too; null elements stay null.
                a.add(v == null ? null : convertResult(v, v.getClass()));
            }
            return a;
        }
        if (value instanceof List) {
            Array a = new Array();
            for (Iterator it = ((List) value).iterator(); it.hasNext();) {
                Object v = it.next();
                a.add(v == null ? null : convertResult(v, v.getClass()));
            }
            return a;
        }
        // Anything left outside the java and javax packages that is not a number, text or boolean
        // is treated as a bean.
        if (isBean(value)) {
            Object handled = handleStruct(value, type);
            if (handled != value) {
                return handled;
            }
            // The bean's readable properties become a struct, and their values are not converted
            // further here.
            return createStruct(properties(value));
        }
        // Strings, numbers, booleans and other java.* values are returned unchanged.
        return value;
    }

    private static boolean isBean(Object value) {
        Class c = value.getClass();
        return !c.isPrimitive() && !c.getName().startsWith("java.") && !c.getName().startsWith("javax.")
                && !(value instanceof Number) && !(value instanceof CharSequence) && !(value instanceof Boolean);
    }

    /**
     * Only public, non-static methods without parameters that are not declared by Object are
     * considered, so getClass is left out. getName gives "Name", isActive gives "Active" only when
     * it returns primitive boolean, and a bare get or is is ignored.
     */
    private static Map properties(Object bean) {
        Map map = new LinkedHashMap();
        Method[] methods = bean.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                    : name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class ? name.substring(2) : null;
            if (property != null) {
                try {
                    map.put(property, m.invoke(bean, new Object[0]));
                } catch (Exception e) {
                    // a property that cannot be read is left out
                }
            }
        }
        return map;
    }

    /**
     * Engine hooks. Credentials, proxy settings, timeouts and the call itself depend on how the
     * stub is driven, and invoke calls setUserNameAndPassword, logInfoMessage and getResult in
     * that order.
     */
    public abstract void setUserNameAndPassword(Object service, String username, String password);

    public abstract void setProxyAuthentication(Object service, String proxyServer, String proxyPort,
            String proxyUser, String proxyPassword);

    public abstract void clearProxyAuthentication(Object service);

    public abstract void setTimeOut(Object service, long timeout);

    public abstract Object getResult(String name, Object service, Method method, Object[] newargs)
            throws ServiceInvocationException;

    public abstract void addSOAPRequestHeader(String headerNamespace, String headerName, Object headerValue,
            boolean mustUnderstand) throws Exception;

    public abstract XmlNodeList _getSOAPRequestUsingProxy();

    public abstract XmlNodeList _getSOAPResponse() throws ExpressionException;

    public abstract Object getSOAPResponseHeader(String headerNamespace, String headerName, boolean asXML);

    /**
     * Conversion hooks used by convertParam for arguments and by convertResult for results.
     */
    protected abstract Object convertMap(Object obj, Class targetType, Class stubClazz);

    protected abstract Object createStruct(Object retval);

    protected abstract Object convertXml(Object obj, Class targetType, Class stubClazz);

    protected abstract Object createXmlNodeList(Object retval);

    protected abstract Object convertQuery(Class targetType, QueryTable query, Class stubClazz);

    protected abstract Object createQuery(Object retval);

    /**
     * handleStruct and handleArray decline by returning retval itself, which convertResult checks
     * by identity.
     */
    public abstract Object handleStruct(Object retval, Class rettype);

    protected abstract boolean isMapType(Object obj, Class targetType);

    protected abstract boolean isCFComponent(Object obj, Class targetType);

    protected abstract void logInfoMessage();

    protected abstract Object convertArray(Class targetType, Array array, Class stubClazz) throws Exception;

    /**
     * isArray, isDate, isMapType and isCFComponent decide which convertParam branch applies, and
     * run in that order.
     */
    protected abstract boolean isArray(Object obj, Class targetType);

    protected abstract boolean isDate(Object obj, Class targetType);

    protected abstract Object handleArray(Object retval, Class rettype);

    /** The call of an operation failed: the service's fault, or the error that stopped the call. */
    public static class ServiceInvocationException extends ApplicationException {
        public String methodName;
        public String faultString;

        public ServiceInvocationException(String methodName, String faultString) {
            this.methodName = methodName;
            this.faultString = faultString;
        }

        public ServiceInvocationException(String methodName, Throwable cause) {
            // The message comes from the cause; faultString is String.valueOf(cause), which is
            // "null" for a null cause.
            super(cause);
            this.methodName = methodName;
            this.faultString = String.valueOf(cause);
        }
    }

    /** The service has no operation of that name taking that many arguments. */
    public static class ServiceMethodNotFoundException extends ApplicationException {
        public String methodName;
        /**
         * Either the number of arguments given or, from findMethod, the number of stub parameters.
         */
        public int argumentCount;

        public ServiceMethodNotFoundException(String methodName, int argumentCount) {
            this.methodName = methodName;
            this.argumentCount = argumentCount;
        }
    }
}
