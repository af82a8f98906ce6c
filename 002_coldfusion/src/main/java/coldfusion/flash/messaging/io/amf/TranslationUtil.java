package coldfusion.flash.messaging.io.amf;

import coldfusion.runtime.Cast;

/** Conversions of remoting values to the CFML types that components declare. */
public class TranslationUtil {

    /**
     * Converts a value to a declared CFML type (a property's type or a function's returnType):
     * numeric, boolean, date and string. Other types leave the value as it is. An empty string
     * stands for null (see ColdFusionPropertyProxy.EMPTY_STRING_FOR_NULL), so it becomes null for
     * the numeric, boolean and date types.
     */
    public static Object translate(Object value, String type) {
        if (value == null || type == null) return value;
        String t = type.trim().toLowerCase();
        boolean empty = value instanceof String && ((String) value).length() == 0;
        if (t.equals("numeric")) return empty ? null : Double.valueOf(Cast._double(value));
        if (t.equals("boolean")) return empty ? null : Boolean.valueOf(Cast._boolean(value));
        if (t.equals("date")) return empty ? null : Cast._Date(value);
        if (t.equals("string")) return Cast._String(value);
        return value;
    }
}
