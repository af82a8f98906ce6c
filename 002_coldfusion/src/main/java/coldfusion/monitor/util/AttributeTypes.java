/*
 * Sorts a variable's value into one report category by instanceof checks tried in order, so the
 * first match wins.
 */
package coldfusion.monitor.util;

import coldfusion.runtime.TemplateProxy;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** The kind of a variable's value, as the monitor reports it: SIMPLE for strings, numbers, dates. */
public class AttributeTypes {
    public static String getAttributeType(Object value) {
        // A null value is reported as SIMPLE too.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof Character) {
            return "SIMPLE";
        }
        if (value instanceof TemplateProxy) return "COMPONENT";
        if (value instanceof coldfusion.sql.QueryTable) return "QUERY";
        if (value instanceof Map) return "STRUCT";
        // Any Java array, of primitives or of objects, counts as ARRAY; a Map that is also a List
        // is reported as STRUCT because that test runs first.
        if (value instanceof List || value.getClass().isArray()) return "ARRAY";
        return "OBJECT";
    }
}
