/*
 * Builds exception texts lazily and caches them in message and detail; setLocale clears both
 * caches so the next call rebuilds them. getString walks from the exception's class up to, but not
 * including, Object, and find asks RB for "SimpleName.key". The first class with a text wins, and
 * substitute fills its placeholders from public fields through reflection. Without any text,
 * defaultMessage builds one from the class name and fields.
 */
package coldfusion.runtime;

import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Base of the CFML runtime's exceptions. A subclass names what went wrong by its class and carries
 * the values of the message in public fields; the message and detail texts are looked up by the
 * class name ("InvalidDateArgumentException.message") and "{field}" is replaced by that field's
 * value. Without such a text the message is made from the class name and the fields.
 */
public class NeoException extends RuntimeException {
    protected Throwable rootCause;
    protected String message;
    protected String detail;
    protected Locale locale = Locale.getDefault();

    public NeoException() {
        super();
    }

    public NeoException(Throwable rootCause) {
        super(rootCause);
        this.rootCause = rootCause;
    }

    /** The CFML type that cfcatch matches on. */
    public String getType() {
        return "Any";
    }

    public Throwable getRootCause() {
        return rootCause;
    }

    public String getMessage() {
        if (message == null) {
            message = getString(this, "message", locale);
            // Cached after the first call; a subclass that sets message itself skips the lookup.
            if (message == null) message = defaultMessage();
        }
        return message;
    }

    public String getDetail() {
        if (detail == null) {
            detail = getString(this, "detail", locale);
            // Falls back to the root cause's message, where a cause without a message gives the
            // text "null", and to "" when there is no cause. The check rootCause != this keeps an
            // exception from using itself as its own cause.
            if (detail == null) detail = rootCause != null && rootCause != this ? String.valueOf(rootCause.getMessage()) : "";
        }
        return detail;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        message = null;
        detail = null;
    }

    /**
     * The text stored for key under the exception's class (or the nearest superclass that has one),
     * with each {field} replaced by the public field of that name. Null when no text is stored.
     */
    public static String getString(Object exception, String key, Locale locale) {
        // A subclass's own text beats any text of a superclass. A class with none falls through to
        // its parent, but placeholders are still filled from this exception's fields.
        for (Class c = exception.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String text = find(c, key, locale);
            if (text != null) return substitute(exception, text);
        }
        return null;
    }

    /** The text stored under "ClassName.key" in the message bundles, or null. */
    private static String find(Class c, String key, Locale locale) {
        String name = c.getSimpleName() + "." + key;
        String text = RB.getString(c, name);
        // RB handing back the key unchanged is taken to mean no text is stored.
        return name.equals(text) ? null : text;
    }

    private static String substitute(Object exception, String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('{', i);
            int close = open < 0 ? -1 : text.indexOf('}', open);
            // The loop ends once no "{" with a later "}" is left; the rest of the text is appended
            // unchanged at the end.
            if (close < 0) break;
            sb.append(text, i, open);
            String name = text.substring(open + 1, close);
            Object value = fieldValue(exception, name);
            // A name with no readable public field keeps its "{name}" literally, while a field
            // holding null prints "null". With month=13 and day=40, "Bad {month}/{day}" becomes
            // "Bad 13/40", and "{x}" stays "{x}". The NO_FIELD sentinel keeps these two cases
            // apart.
            sb.append(value == NO_FIELD ? text.substring(open, close + 1) : String.valueOf(value));
            i = close + 1;
        }
        return sb.append(text.substring(i)).toString();
    }

    private static final Object NO_FIELD = new Object();

    private static Object fieldValue(Object exception, String name) {
        try {
            // getField sees only public fields, inherited ones included; any failure maps to
            // NO_FIELD.
            Field f = exception.getClass().getField(name);
            return f.get(exception);
        } catch (Exception e) {
            return NO_FIELD;
        }
    }

    /** "InvalidDateArgumentException" with field date=x becomes "Invalid date argument: date=x." */
    private String defaultMessage() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Exception")) name = name.substring(0, name.length() - "Exception".length());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // A space goes before each capital that follows a non-capital, and that capital is
            // lower-cased. "MonthInvalidArgument" gives "Month invalid argument", and a run of
            // capitals stays together.
            if (i > 0 && Character.isUpperCase(ch) && !Character.isUpperCase(name.charAt(i - 1))) {
                sb.append(' ').append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        String sep = ": ";
        // getFields returns only public fields, in an order Java does not specify, so the order of
        // the name=value pairs can vary.
        for (Field f : getClass().getFields()) {
            // Static fields and Throwable's own fields are left out, so only the subclass's value
            // fields are listed.
            if (Modifier.isStatic(f.getModifiers()) || f.getDeclaringClass() == Throwable.class) continue;
            try {
                sb.append(sep).append(f.getName()).append('=').append(f.get(this));
                sep = ", ";
            } catch (IllegalAccessException ignored) {
                // public field of a non-public class: left out
            }
        }
        // The root cause's message follows the fields, using the same separator.
        // MonthInvalidArgumentException(13, 1, 5) gives "Month invalid argument: month=13, day=1,
        // year=5." with its fields in some order.
        if (rootCause != null && rootCause.getMessage() != null) sb.append(sep).append(rootCause.getMessage());
        return sb.append('.').toString();
    }
}
