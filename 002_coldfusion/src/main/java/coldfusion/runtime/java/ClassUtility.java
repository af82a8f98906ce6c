/*
 * Tests a method's parameter classes against argument classes, from strict to loose: exact
 * classes, exact with wrappers standing for their primitives, Java widening, and widening or CFML
 * conversion. A fifth test checks argument values by actually converting them. Every test first
 * requires equal counts. The private helpers wrapper and primitive map the eight primitives to and
 * from their wrapper classes, and widens and converts are shared by the two loose tests.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.Cast;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Whether argument classes fit the parameter classes of a method, by the rules of overload
 * resolution for Java objects called from CFML. A null argument class (a null value) fits any
 * parameter that is not primitive.
 */
public final class ClassUtility {
    private ClassUtility() {
    }

    /** Every argument is of exactly its parameter's class. */
    public static boolean argumentsMatchExactly(Class[] formal, Class[] actual) {
        if (formal.length != actual.length) return false;
        for (int i = 0; i < formal.length; i++) {
            // A null fits a non-primitive parameter; otherwise the classes must be identical, so a
            // String argument does not fit an Object parameter here.
            if (actual[i] == null ? formal[i].isPrimitive() : formal[i] != actual[i]) return false;
        }
        return true;
    }

    /** As argumentsMatchExactly, where a wrapper argument also fits its primitive parameter. */
    public static boolean primArgumentsMatchExactly(Class[] formal, Class[] actual) {
        if (formal.length != actual.length) return false;
        for (int i = 0; i < formal.length; i++) {
            if (actual[i] == null) {
                if (formal[i].isPrimitive()) return false;
            } else if (formal[i] != actual[i] && !(formal[i].isPrimitive() && wrapper(formal[i]) == actual[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every argument fits by Java's rules: subclass to class, and widening between primitives
     * (wrapper arguments count as their primitive).
     */
    public static boolean CompatibleClasses_using_Java_widening_rule(Class[] formal, Class[] actual) {
        if (formal.length != actual.length) return false;
        for (int i = 0; i < formal.length; i++) {
            if (!widens(formal[i], actual[i])) return false;
        }
        return true;
    }

    private static boolean widens(Class formal, Class actual) {
        if (actual == null) return !formal.isPrimitive();
        // Covers subclass to class and also identical primitives, such as int to int.
        if (formal.isAssignableFrom(actual)) return true;
        // A wrapper argument is tested as its primitive; any other class gives null, which then
        // fails a primitive parameter.
        Class a = actual.isPrimitive() ? actual : primitive(actual);
        // For a primitive parameter Cast.assignable decides; an Integer argument to a long
        // parameter asks Cast.assignable(long, int).
        if (formal.isPrimitive()) return a != null && Cast.assignable(formal, a);
        // Boxing to a reference parameter: an int argument fails
        // Object.isAssignableFrom(int.class) above, but Object.isAssignableFrom(Integer.class)
        // holds here.
        return actual.isPrimitive() && formal.isAssignableFrom(wrapper(actual));
    }

    /**
     * Every argument fits by Java's rules or converts the CFML way: simple values (strings,
     * numbers, booleans, dates) to any simple type, arrays to Java arrays and lists, structs to
     * maps.
     */
    public static boolean CompatibleClasses_using_CFML_conversion_rules(Class[] formal, Class[] actual) {
        if (formal.length != actual.length) return false;
        for (int i = 0; i < formal.length; i++) {
            // Conversion is tried only when widening fails.
            if (!widens(formal[i], actual[i]) && !converts(formal[i], actual[i])) return false;
        }
        return true;
    }

    private static boolean converts(Class formal, Class actual) {
        // A null argument never converts; widens has already accepted it for any reference
        // parameter.
        if (actual == null) return false;
        // Any simple value fits any simple or primitive parameter, so a String argument fits int
        // and a Date fits String.
        if (isSimple(actual)) return isSimple(formal) || formal.isPrimitive();
        // Element types are not looked at: an ArrayList argument fits a String[] parameter.
        if (List.class.isAssignableFrom(actual) || actual.isArray()) {
            return formal.isArray() || List.class.isAssignableFrom(formal);
        }
        if (Map.class.isAssignableFrom(actual)) return Map.class.isAssignableFrom(formal);
        return false;
    }

    private static boolean isSimple(Class c) {
        return c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class
                || c == Character.class || Date.class.isAssignableFrom(c);
    }

    /** Every argument value can be converted to its parameter's class. */
    public static boolean CheckRunTimeCompatibility(Class[] formal, Object[] args) {
        if (formal.length != args.length) return false;
        for (int i = 0; i < formal.length; i++) {
            try {
                // A null fails only a primitive parameter; otherwise Cast._cast must give a
                // non-null result, and a RuntimeException from it also counts as a mismatch. The
                // converted value is discarded.
                if (args[i] == null ? formal[i].isPrimitive() : Cast._cast(args[i], formal[i]) == null) return false;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    private static Class wrapper(Class p) {
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == double.class) return Double.class;
        if (p == float.class) return Float.class;
        if (p == boolean.class) return Boolean.class;
        if (p == char.class) return Character.class;
        if (p == short.class) return Short.class;
        if (p == byte.class) return Byte.class;
        // Any class other than the eight primitives, void.class included, gives Void.class.
        return Void.class;
    }

    private static Class primitive(Class w) {
        if (w == Integer.class) return int.class;
        if (w == Long.class) return long.class;
        if (w == Double.class) return double.class;
        if (w == Float.class) return float.class;
        if (w == Boolean.class) return boolean.class;
        if (w == Character.class) return char.class;
        if (w == Short.class) return short.class;
        if (w == Byte.class) return byte.class;
        // Null marks a class that is not one of the eight wrappers.
        return null;
    }
}
