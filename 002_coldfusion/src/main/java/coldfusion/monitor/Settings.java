/*
 * Static helpers that turn raw neo-monitoring.xml values into typed ones. Each getter reads a key
 * from a possibly null map and returns the default for a null map, a missing key or a value that
 * won't convert. toUniqueStrings and toStringList convert between comma-separated text and arrays.
 * translateDouble rewrites whole-number doubles as longs in place. GENERAL_SETTINGS is the fixed
 * list of keys, with defaults, that getGeneralSettingsKeys hands out.
 */
package coldfusion.monitor;

import coldfusion.runtime.Cast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reading the server monitor's settings (neo-monitoring.xml, where numbers come back as doubles):
 * a setting of the wanted type, or its default when it is absent or doesn't convert; lists of
 * paths or names kept as comma-separated text.
 */
public class Settings {
    /**
     * LinkedHashMap keeps the keys in the order they are put below, so every copy lists them in
     * that order.
     */
    private static final Map GENERAL_SETTINGS = new LinkedHashMap();

    static {
        GENERAL_SETTINGS.put("monitoringenabled", Boolean.FALSE);
        GENERAL_SETTINGS.put("profilingenabled", Boolean.FALSE);
        GENERAL_SETTINGS.put("memorymonitoringenabled", Boolean.FALSE);
        GENERAL_SETTINGS.put("ismonitoringserverenabled", Boolean.FALSE);
        GENERAL_SETTINGS.put("includecfadmin", Boolean.FALSE);
        GENERAL_SETTINGS.put("webserverurl", "");
        GENERAL_SETTINGS.put("mailserverpassword", "");
        GENERAL_SETTINGS.put("includemonitortemplatepaths", "");
        GENERAL_SETTINGS.put("excludemonitortemplatepaths", "");
        GENERAL_SETTINGS.put("includeprofilingtemplatepaths", "");
        GENERAL_SETTINGS.put("excludeprofilingtemplatepaths", "");
        GENERAL_SETTINGS.put("aliassetting", new ArrayList());
    }

    private Settings() {
    }

    /** The general settings the monitor knows, each with its default value. */
    public static Map getGeneralSettingsKeys() {
        // The copy is shallow. Callers may add or change entries, but the aliassetting value is
        // the same ArrayList in every copy.
        return new LinkedHashMap(GENERAL_SETTINGS);
    }

    public static boolean toBooleanValue(Map settings, String key, boolean defaultValue) {
        Object v = settings == null ? null : settings.get(key);
        try {
            // Any RuntimeException from Cast._boolean, such as for text it can't read as a
            // boolean, gives the default instead of failing.
            return v == null ? defaultValue : Cast._boolean(v);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int toIntValue(Map settings, String key, int defaultValue) {
        // The long is narrowed with a plain cast, so values outside the int range wrap: 3000000000
        // becomes -1294967296.
        return (int) toLongValue(settings, key, defaultValue);
    }

    public static long toLongValue(Map settings, String key, long defaultValue) {
        Object v = settings == null ? null : settings.get(key);
        if (v instanceof Number) {
            // Numbers, such as the doubles the file yields, are truncated toward zero, so 2.9
            // gives 2.
            return ((Number) v).longValue();
        }
        try {
            // Text goes through Double.parseDouble, so " 3.5 " gives 3 and "1e3" gives 1000.
            // Unparseable text gives the default.
            return v == null ? defaultValue : (long) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String toStringValue(Map settings, String key, String defaultValue) {
        Object v = settings == null ? null : settings.get(key);
        // Any non-null value is turned into text with toString, so a Double 5.0 gives "5.0".
        return v == null ? defaultValue : v.toString();
    }

    /**
     * The distinct non-blank entries of a comma-separated setting (or of a list setting), in
     * order; defaultValue stands in for an absent one.
     */
    public static String[] toUniqueStrings(Map settings, String key, String defaultValue) {
        Object v = settings == null ? null : settings.get(key);
        if (v == null) {
            // A null default counts as "", so a missing key with no default yields an empty array.
            v = defaultValue == null ? "" : defaultValue;
        }
        Set result = new LinkedHashSet();
        // Each element of a list setting is taken whole and is not split on commas. Elements go
        // through String.valueOf, so a null element becomes "null".
        if (v instanceof List) {
            for (Iterator i = ((List) v).iterator(); i.hasNext();) {
                add(result, String.valueOf(i.next()));
            }
        } else {
            // For example, " a, b ,a,," gives {"a","b"}. Entries are trimmed, blanks are dropped,
            // and the LinkedHashSet keeps first occurrences in order.
            for (String s : v.toString().split(",")) {
                add(result, s);
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    private static void add(Set result, String s) {
        s = s.trim();
        if (s.length() > 0) {
            result.add(s);
        }
    }

    /** The entries as one comma-separated text; "" for none. */
    public static String toStringList(String[] values) {
        // Entries are joined as given, without trimming. An entry that itself contains a comma
        // splits in two when read back by toUniqueStrings.
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            // The separator test uses the builder's length, so leading empty entries add no comma:
            // {"", "b"} gives "b", while {"a", "", "b"} gives "a,,b".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /** Replaces a whole-number double read from the settings file by the long it stands for. */
    public static void translateDouble(Map settings, String key) {
        Object v = settings.get(key);
        // The rint equality holds only for whole numbers, so 30.0 becomes 30L while 2.5 stays a
        // Double. A missing key or a value that isn't a Double is left alone.
        if (v instanceof Double && ((Double) v).doubleValue() == Math.rint(((Double) v).doubleValue())) {
            settings.put(key, Long.valueOf(((Double) v).longValue()));
        }
    }
}
