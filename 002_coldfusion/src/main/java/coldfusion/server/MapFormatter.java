/*
 * Formatter for settings whose values are maps or lists of maps.
 */
package coldfusion.server;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Stores a nested map, or the maps in a list, as ConfigMaps; other list elements stay as they
 * are. Where the parent map's bundle names a value layout ("name.value"), each nested map takes
 * that layout's keys and formats.
 */
public class MapFormatter implements Formatter {
    public Object format(Object value, Service service, String valuename) {
        if (value instanceof Map)
            return toConfigMap(value, service, valuename);
        if (value instanceof List) {
            // The list is changed in place through its iterator and the same list is returned, so
            // it must support set. Elements that are not maps are left untouched.
            for (ListIterator i = ((List) value).listIterator(); i.hasNext(); ) {
                Object element = i.next();
                if (element instanceof Map)
                    i.set(toConfigMap(element, service, valuename));
            }
            return value;
        }
        // Anything other than a map or a list is refused, null included.
        throw new IllegalArgumentException(String.valueOf(value));
    }

    private static ConfigMap toConfigMap(Object value, Service service, String valuename) {
        // A value that ConfigMap.toConfigMap cannot convert comes back as null and is refused
        // here.
        ConfigMap m = ConfigMap.toConfigMap(value);
        if (m == null)
            throw new IllegalArgumentException(String.valueOf(value));
        // init runs only when both a service and a value name are given; otherwise the map is
        // returned without a layout.
        if (valuename != null && service != null)
            m.init(service, valuename);
        return m;
    }
}
