/*
 * Base of all valued nodes: a settable type, plus a static cache of the built-in function table
 * for each page class, which is used to resolve calls. getMethodMap builds each table once, on
 * first request, and keeps it in a synchronized map.
 */
package coldfusion.compiler;

import coldfusion.runtime.CfJspPage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node with a value. Its type is the Java class the value has on the operand stack.
 */
public class ExprNode extends NamedAttributeNode {
    private Class type;

    private static final Map<Class, Map> methodMaps = Collections.synchronizedMap(new HashMap<Class, Map>());

    public ExprNode(int id) {
        super(id);
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    /**
     * The built-in functions of a page base class: the public methods it declares or inherits
     * from the page classes, under "count+name" and under the name alone; of the page base
     * CfJspPage only the helpers whose names start with '_'. IsNull is the base's _isNull. Names
     * match in any case.
     */
    static Map getMethodMap(Class c) {
        Map map = methodMaps.get(c);
        if (map == null) {
            map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            Method[] methods = c.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                String owner = m.getDeclaringClass().getName();
                // Skips non-public methods, methods declared outside coldfusion packages (such as
                // Object's), and CfJspPage methods without a leading underscore.
                if (!Modifier.isPublic(m.getModifiers()) || !owner.startsWith("coldfusion.")
                        || m.getDeclaringClass() == CfJspPage.class && !m.getName().startsWith("_")) {
                    continue;
                }
                // The two-parameter _isNull is also registered as isNull and 1isNull, ahead of the
                // generic keys below.
                if (m.getName().equals("_isNull") && m.getParameterTypes().length == 2) {
                    map.put("1isNull", m);
                    map.put("isNull", m);
                }
                // For example, a two-argument Len gives the key 2Len. The first method seen for a
                // key wins, so later overloads with the same count or name are not registered. The
                // order follows getMethods, which is unspecified.
                String key = m.getParameterTypes().length + m.getName();
                if (!map.containsKey(key)) {
                    map.put(key, m);
                }
                if (!map.containsKey(m.getName())) {
                    map.put(m.getName(), m);
                }
            }
            methodMaps.put(c, map);
        }
        return map;
    }
}
