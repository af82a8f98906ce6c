/*
 * Reads an application's ORM settings struct with type conversion and defaults. The struct is
 * copied once into a case-insensitive map, and every getter reads it by key. Flags fall back to a
 * default when absent or empty, and text goes through Cast._String. The database settings may be
 * one value or a struct keyed by datasource name. Nothing is cached, so each call converts again.
 */
package coldfusion.orm;

import coldfusion.orm.search.ORMSearchSettings;
import coldfusion.runtime.Cast;
import coldfusion.util.CaseInsensitiveMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The ORM settings of an application (this.ormsettings, with the application's datasource). The
 * database related ones may be given per datasource, as a struct of datasource names.
 */
public class ORMSettings {

    /**
     * Keys match in any case, so DBCreate and dbcreate are the same setting.
     */
    private final Map settings;

    public ORMSettings(Map ormSettings) {
        settings = new CaseInsensitiveMap();
        settings.putAll(ormSettings);
    }

    private Object get(String key) {
        return settings.get(key);
    }

    private String string(String key) {
        Object v = get(key);
        return v == null ? null : Cast._String(v);
    }

    /**
     * Absent or empty values give dflt, e.g. flushatrequestend = "" still means true. Anything
     * else goes through Cast._boolean.
     */
    private boolean flag(String key, boolean dflt) {
        Object v = get(key);
        return v == null || "".equals(v) ? dflt : Cast._boolean(v);
    }

    /** A setting given for all datasources, or in a struct by datasource name. */
    private String forDatasource(String key, String datasource) {
        // E.g. dbcreate = "update" applies to every datasource. dbcreate = {art = "update", cms =
        // "none"} gives "none" for cms, and null for a datasource the struct does not name.
        Object v = get(key);
        if (v instanceof Map) {
            v = lookup((Map) v, datasource);
        }
        return v == null ? null : Cast._String(v);
    }

    /**
     * Copies the struct into a case-insensitive map on each call, so its keys match the lookup key
     * whatever their case.
     */
    private static Object lookup(Map m, String key) {
        Map any = new CaseInsensitiveMap();
        any.putAll(m);
        return any.get(key);
    }

    /** The datasource name; a datasource given as a struct names it under "name". */
    public String getDataSource() {
        // datasource may be a name, or a struct holding name, username and password. A struct
        // without name gives null.
        Object ds = get("datasource");
        if (ds instanceof Map) {
            ds = lookup((Map) ds, "name");
        }
        return ds == null ? null : Cast._String(ds);
    }

    private String datasourceField(String key) {
        Object ds = get("datasource");
        // username and password exist only in the struct form. A plain datasource name gives null
        // for both.
        Object v = ds instanceof Map ? lookup((Map) ds, key) : null;
        return v == null ? null : Cast._String(v);
    }

    public String getDatasourceUserName() {
        return datasourceField("username");
    }

    public String getDatasourcePassword() {
        return datasourceField("password");
    }

    /** The folders searched for persistent CFCs: a list or an array of paths. */
    public String[] getCFCLocation() {
        // Absent gives null and an empty string gives an empty array. A list keeps its order, with
        // each entry trimmed. Text is split on commas, e.g. " /model , /extra" gives ["/model",
        // "/extra"].
        Object v = get("cfclocation");
        if (v == null) {
            return null;
        }
        if (v instanceof List) {
            List l = (List) v;
            String[] paths = new String[l.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = Cast._String(l.get(i)).trim();
            }
            return paths;
        }
        String s = Cast._String(v).trim();
        if (s.length() == 0) {
            return new String[0];
        }
        String[] paths = s.split(",");
        for (int i = 0; i < paths.length; i++) {
            paths[i] = paths[i].trim();
        }
        return paths;
    }

    public String getConfigFile() {
        return string("ormconfig");
    }

    /** dbcreate: 0 none, 1 create, 2 dropcreate, 3 update. */
    public int getDBCreateOption(String datasource) {
        // Trimmed and matched in any case, so " Update " gives 3. Absent or unknown values give 0.
        String v = forDatasource("dbcreate", datasource);
        if (v == null) {
            return 0;
        }
        v = v.trim();
        if (v.equalsIgnoreCase("create")) return 1;
        if (v.equalsIgnoreCase("dropcreate")) return 2;
        if (v.equalsIgnoreCase("update")) return 3;
        return 0;
    }

    public String getDialect(String datasource) {
        return forDatasource("dialect", datasource);
    }

    public String getDefaultCatalog() {
        return string("catalog");
    }

    public String getDefaultCatalog(String datasource) {
        return forDatasource("catalog", datasource);
    }

    public String getDefaultSchema() {
        return string("schema");
    }

    public String getDefaultSchema(String datasource) {
        return forDatasource("schema", datasource);
    }

    /** "default", "smart" or the name of a naming strategy CFC. */
    public String getNamingStrategy() {
        // Absent means "default". Any given text, even empty, is returned as it is.
        String v = string("namingstrategy");
        return v == null ? "default" : v;
    }

    /** Whether the request's ORM sessions are flushed when it ends (flushatrequestend, default true). */
    public boolean isFlushAtRequestEnd() {
        return flag("flushatrequestend", true);
    }

    /**
     * Defaults of the flags here and below: autogenmap, autorebuild and usedbformapping are on,
     * the others off.
     */
    public boolean isEventHandlingEnabled() {
        return flag("eventhandling", false);
    }

    public String getEventHandler() {
        return string("eventhandler");
    }

    public boolean isSecondaryCacheEnabled() {
        return flag("secondarycacheenabled", false);
    }

    public String getCacheProvider() {
        String v = string("cacheprovider");
        return v == null ? "ehcache" : v;
    }

    public String getCacheConfigFile(String datasource) {
        return forDatasource("cacheconfig", datasource);
    }

    public String getSqlScriptFile(String datasource) {
        return forDatasource("sqlscript", datasource);
    }

    public boolean isSqlLogEnabled() {
        return flag("logsql", false);
    }

    public boolean shouldGenerateMapping() {
        return flag("autogenmap", true);
    }

    public boolean shouldSaveMapping() {
        return flag("savemapping", false);
    }

    public boolean shouldAutoRebuild() {
        return flag("autorebuild", true);
    }

    public boolean shouldSkipCFCWithError() {
        return flag("skipcfcwitherror", false);
    }

    public boolean shouldUseDBForMapping() {
        return flag("usedbformapping", true);
    }

    public boolean isSearchEnabled() {
        return flag("searchenabled", false);
    }

    /** The search struct is handed on with its booleans as text ({autoindex = true}), as ORMSearchSettings reads them. */
    public ORMSearchSettings getSearchSetting() {
        // The settings are copied, and only the copy's search struct is rebuilt, with Boolean
        // values turned into text by Cast._String. Other values and the stored settings stay as
        // they are. Without a search struct, the copy goes on unchanged.
        Map handed = new CaseInsensitiveMap();
        handed.putAll(settings);
        if (get("search") instanceof Map) {
            Map search = new CaseInsensitiveMap();
            for (Iterator it = ((Map) get("search")).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                search.put(e.getKey(), e.getValue() instanceof Boolean ? Cast._String(e.getValue()) : e.getValue());
            }
            handed.put("search", search);
        }
        return new ORMSearchSettings(handed);
    }

    /** The settings whose names start with prefix (e.g. "hibernate."), handed to the engine as they are. */
    public Properties getCustomSettings(String prefix) {
        // The prefix is matched in any case, e.g. "hibernate." takes Hibernate.show_sql. Keys keep
        // the spelling the map returns, and null values are left out.
        Properties p = new Properties();
        for (Iterator it = settings.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey());
            if (key.toLowerCase().startsWith(prefix.toLowerCase()) && e.getValue() != null) {
                p.setProperty(key, Cast._String(e.getValue()));
            }
        }
        return p;
    }
}
