/*
 * Reads each setting from the map at call time and converts it with Cast, so later changes to the
 * map show through. Missing keys give null or false. Mappings and the cookie settings must be
 * nested maps, or they count as unset.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Map;

/**
 * The settings of an application as typed values, read from the settings map that
 * Application.cfc (its THIS scope) or cfapplication gave (keys without regard to case).
 */
public class ApplicationSettings {
    private final Map settings;

    public ApplicationSettings(Map settings) {
        // A null map is replaced by an empty one, so the getters never call get on null.
        this.settings = settings == null ? new CaseInsensitiveMap() : settings;
    }

    public Map getSettingsMap() {
        return settings;
    }

    private boolean flag(String name) {
        Object v = settings.get(name);
        // An empty string counts as false here instead of reaching Cast._boolean.
        return v != null && !"".equals(v) && Cast._boolean(v);
    }

    /** Extensions besides .cfm/.cfml that cfinclude compiles, comma separated. */
    public String getCompileExtForInclude() {
        Object v = settings.get("compileextforinclude");
        return v == null ? null : Cast._String(v);
    }

    /** Application mappings: virtual path prefix to directory. */
    public Map getMappings() {
        Object v = settings.get("mappings");
        return v instanceof Map ? (Map) v : null;
    }

    public boolean getPassArrayByReference() {
        return flag("passarraybyreference");
    }

    public boolean getPreserveCaseForSerialize() {
        // The dotted name is a single flat key in this map, not a path into a nested struct.
        Object v = settings.get("serialization.preservecaseforstructkey");
        return v != null && Cast._boolean(v);
    }

    public String getSerializeQueryFormat() {
        Object v = settings.get("serialization.serializequeryas");
        return v == null ? null : Cast._String(v);
    }

    public boolean isAuthCookieUpdateDisabled() {
        Object v = settings.get("authcookie");
        // Only a nested map holding a true disableupdate counts; any other value gives false.
        return v instanceof Map && flag((Map) v, "disableupdate");
    }

    public boolean isSessionCookieUpdateDisabled() {
        Object v = settings.get("sessioncookie");
        return v instanceof Map && flag((Map) v, "disableupdate");
    }

    private static boolean flag(Map m, String name) {
        Object v = m.get(name);
        return v != null && Cast._boolean(v);
    }
}
