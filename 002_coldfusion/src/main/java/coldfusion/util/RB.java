/*
 * Resolves message keys by walking a class's package toward the root and trying the bundle named
 * RB at each level. The first bundle that holds the key supplies the text, and MessageFormat fills
 * in any arguments. A key found nowhere is returned as the message.
 */
package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts. A key is looked up in the bundle "RB" of the caller's package, then in the
 * bundles of the enclosing packages; arguments fill the {0}, {1}... places of the text. A key
 * found nowhere is returned as it is.
 */
public class RB {
    private static final String BUNDLE = "RB";

    public static String getString(Object context, String key, Object... args) {
        // A Class passed directly is used as is, so static code can pass its own class. Any other
        // object contributes its runtime class, and a null context throws NullPointerException.
        Class c = context instanceof Class ? (Class) context : context.getClass();
        String text = find(c, key);
        if (text == null)
            return key;
        // Without arguments the text is returned raw, so quotes and braces stay literal. With
        // arguments, MessageFormat's quoting rules apply.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    private static String find(Class c, String key) {
        // Classes from the bootstrap loader have a null loader, so RB's own loader is used
        // instead.
        ClassLoader loader = c.getClassLoader() != null ? c.getClassLoader() : RB.class.getClassLoader();
        String pkg = c.getPackage() != null ? c.getPackage().getName() : "";
        while (true) {
            try {
                // A level with no bundle throws MissingResourceException, which is ignored so the
                // walk continues upward.
                ResourceBundle rb = ResourceBundle.getBundle(pkg.isEmpty() ? BUNDLE : pkg + "." + BUNDLE,
                        Locale.getDefault(), loader);
                if (rb.containsKey(key))
                    return rb.getString(key);
            } catch (MissingResourceException ignored) {
            }
            if (pkg.isEmpty())
                return null;
            int dot = pkg.lastIndexOf('.');
            // For "coldfusion.util" the walk tries coldfusion.util.RB, then coldfusion.RB, then
            // RB, and then returns null.
            pkg = dot < 0 ? "" : pkg.substring(0, dot);
        }
    }
}
