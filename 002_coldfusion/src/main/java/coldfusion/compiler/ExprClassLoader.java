/*
 * Every entry point goes through function, which looks up the cache by a key made of a mode prefix
 * and the text. On a miss it parses the text with cfml40 and generates an EvaluateFunction
 * subclass through StmtAssembler. Each miss uses a fresh loader instance, so each generated class
 * has its own defining loader whose parent is this class's loader. evaluate and compileStatement
 * use expression mode, and set uses assignment mode, passing the value as evaluate's second
 * argument.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFPage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Translates expressions while a page runs (Evaluate, SetVariable, conditions prepared once and
 * run often) into small EvaluateFunction classes, and loads them. Translations are kept by their
 * text.
 */
public class ExprClassLoader extends ClassLoader {
    /** Set while an expression of a WebSocket selector is translated. */
    public static final ThreadLocal inWebSocketScope = new ThreadLocal();

    private static final Method evaluateMethod = JavaAssemblerAccess.method(EvaluateFunction.class, "evaluate",
            new Class[] {CFPage.class, Object.class});
    /**
     * An access-ordered LinkedHashMap with removeEldestEntry gives an LRU cache: once a 501st
     * entry goes in, the least recently used translation is evicted. The synchronized wrapper
     * guards each single call.
     */
    private static final Map<String, EvaluateFunction> cache = Collections.synchronizedMap(new LinkedHashMap<String, EvaluateFunction>(64, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, EvaluateFunction> eldest) {
            return size() > 500;
        }
    });
    /**
     * Numbers the generated class names: cfEvaluate1, cfEvaluate2 and so on.
     */
    private static int counter;

    ExprClassLoader() {
        super(ExprClassLoader.class.getClassLoader());
    }

    /** True when expr is a plain, possibly dotted, variable name. */
    public static boolean isIdentifierExpr(String expr) {
        if (expr == null || expr.length() == 0) {
            return false;
        }
        // Returning the dots as tokens lets the loop check the alternation of name, dot, name.
        java.util.StringTokenizer parts = new java.util.StringTokenizer(expr, ".", true);
        boolean expectName = true;
        while (parts.hasMoreTokens()) {
            String part = parts.nextToken();
            // Fails when a token is in the wrong position, such as a dot where a name belongs or
            // the reverse, or when a name is not a simple identifier; a..b and a.1b both fail.
            if (expectName != !part.equals(".") || expectName && !CFMLParserBase.isValidSimpleIdentifier(part)) {
                return false;
            }
            expectName = !expectName;
        }
        // The text must end after a name, so a.b is true and a. is false.
        return !expectName;
    }

    /** The value of the expression on the page. */
    public static Object evaluate(String expr, CFPage page) throws ParseException {
        return function(expr, false, false).evaluate(page, null);
    }

    /** Stores value in the variable that name (a dotted or indexed name) denotes. */
    public static void set(String name, Object value, CFPage page) throws ParseException {
        function(name, true, false).evaluate(page, value);
    }

    /** The expression translated once; the result is an EvaluateFunction. */
    public static Object compileStatement(String expr) {
        return function(expr, false, false);
    }

    static EvaluateFunction function(String expr, boolean assign, boolean precise) {
        // The prefix keeps the three modes apart: =x for assignment, Px for precise and Ex for
        // plain evaluation of x. Assignment wins when both flags are set.
        String key = (assign ? "=" : precise ? "P" : "E") + expr;
        EvaluateFunction f = cache.get(key);
        if (f == null) {
            f = new ExprClassLoader().translate(expr, assign, precise);
            cache.put(key, f);
        }
        return f;
    }

    private synchronized EvaluateFunction translate(String expr, boolean assign, boolean precise) {
        ExprNode node = new cfml40(expr, null).expressionOnly();
        if (precise) {
            // Precise mode rewrites the parsed tree through PrecisionEvalExprClassLoader before
            // code is generated.
            PrecisionEvalExprClassLoader.usePrecision(node);
        }
        String className = "cfEvaluate" + (++counter);
        ExprAssembler assembler = new StmtAssembler(); // StmtAssembler emits array and struct literals too
        synchronized (StmtAssembler.compileLock) {
            assembler.startClass(className, EvaluateFunction.class, new Class[] {}, null);
            assembler.implementMethod(evaluateMethod, new String[] {"page", "value"});
            // Generated code reads the page from the page parameter of evaluate.
            assembler.pageVar = assembler.findLocal("page");
            // An assignment leaves nothing to return, so null is pushed; an expression is cast to
            // Object, the return type of evaluate.
            if (assign) {
                assembler.assignStatement(node);
                assembler.aconst(null);
            } else {
                assembler.cast(node, Object.class);
            }
            assembler.areturn();
            byte[] bytes = assembler.getBytes();
            try {
                // defineClass ties the class to this loader. It is instantiated through its
                // no-argument constructor, and reflective failures become
                // CompilerInternalException.
                Class c = defineClass(className, bytes, 0, bytes.length);
                return (EvaluateFunction) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new CompilerInternalException(ex);
            }
        }
    }

    /** Reflection lookups of the bytecode layer, for this class's static fields. */
    static final class JavaAssemblerAccess extends coldfusion.bytecode.JavaAssembler {
        static Method method(Class c, String name, Class[] params) {
            return getDeclaredMethod(c, name, params);
        }
    }
}
