/*
 * Indexes, on the first call, the public methods of CFPage declared in coldfusion classes, keyed
 * by name without regard to case and then by parameter count; later calls only read that index.
 */
package coldfusion.runtime;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * The built-in functions of the page base CFPage by name.
 */
public class CFPageMethod {
    private static Map<String, Map<Integer, Method>> methods;

    /**
     * The public methods of CFPage of that name (in any case), by their number of parameters, or
     * null when there is none.
     */
    public static synchronized Map<Integer, Method> getMethodMap(String name) {
        if (methods == null) {
            methods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Method m : CFPage.class.getMethods()) {
                // The prefix test drops the methods inherited from java.lang.Object; putIfAbsent
                // keeps only the first method getMethods lists for each name and count, so other
                // overloads with that count are never found.
                if (m.getDeclaringClass().getName().startsWith("coldfusion."))
                    methods.computeIfAbsent(m.getName(), k -> new TreeMap<>()).putIfAbsent(m.getParameterCount(), m);
            }
        }
        return methods.get(name);
    }
}
