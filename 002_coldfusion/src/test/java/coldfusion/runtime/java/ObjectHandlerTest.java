/*
 * Checks that ReflectionCache hands back one Introspectable per class. Java's rules in findMethod
 * match argument types exactly and find "F" as f, so method names are matched without regard to
 * case. CFML's rules in findMethodUsingCFMLRules also convert a string to a number, and throw when
 * two overloads fit equally well.
 */
package coldfusion.runtime.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

/** Choosing the overload that a CFML call of a Java method means. */
class ObjectHandlerTest {

    public static class Target {
        public String f(int i) { return "int"; }
        public String f(long l) { return "long"; }
        public String f(String s) { return "String"; }
        public String g(int i) { return "int"; }
        public String h(Integer i) { return "Integer"; }
        public String h(Long l) { return "Long"; }
    }

    @Test
    void javaRulesThenCFMLRules() throws Exception {
        Introspectable t = ReflectionCache.get(Target.class);
        assertSame(t, ReflectionCache.get(Target.class));

        // An Integer picks f(int) over f(long); a Long picks f(long).
        assertEquals("int", call(t.findMethod("f", new Object[] {5}), 5));
        assertEquals("long", call(t.findMethod("F", new Object[] {5L}), 5L));
        assertEquals("String", call(t.findMethod("f", new Object[] {"5"}), "5"));
        // a string is no int by Java's rules, but CFML converts it
        assertNull(t.findMethod("g", new Object[] {"5"}));
        // The string "5" is accepted for g's int parameter under CFML's rules.
        assertEquals(Target.class.getMethod("g", int.class), t.findMethodUsingCFMLRules("g", new Object[] {"5"}));
        // a string fits both boxed overloads equally well
        assertThrows(MethodSelectionException.class, () -> t.findMethodUsingCFMLRules("h", new Object[] {"5"}));
    }

    /**
     * The chosen Method is invoked on a new Target, so the returned string names the overload that
     * was picked.
     */
    private static Object call(Method m, Object arg) throws Exception {
        return m.invoke(new Target(), arg);
    }
}
