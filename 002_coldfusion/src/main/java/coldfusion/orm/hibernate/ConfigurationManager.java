/*
 * Singleton registry that keeps one HibernateConfiguration per application name. initConfiguration
 * builds it from the application's ormsettings, and the other methods look it up by name.
 * getCurrentConfiguration finds the name through the current request's FusionContext. Lookups for
 * an application that was never initialized, or was removed, return null.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ConfigManager;
import coldfusion.orm.ORMSettings;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.util.CaseInsensitiveMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationManager implements ConfigManager {

    /**
     * Synchronized because requests from many threads reach the one shared instance; each single
     * get, put or remove is atomic.
     */
    private Map<String, HibernateConfiguration> configMap= Collections.synchronizedMap(new HashMap());
    public static final String ORMSETTING = "ormsettings";
    public static final String DATASOURCE = "datasource";
    private static ConfigurationManager instance = new ConfigurationManager();
    
    private ConfigurationManager() { }
    
    public static ConfigurationManager getInstance() {        
        return instance;
    }
    
    public void initConfiguration(String appName, String appLocation) {
        Map appSetting = ApplicationScopeTracker.getApplicationScope(appName).getApplicationSettingsMap();
        Map ormSetting = (Map)appSetting.get(ORMSETTING);
        // Without ormsettings, an empty case-insensitive map is used, so later key lookups ignore
        // case.
        if (ormSetting == null) {
            ormSetting = new CaseInsensitiveMap();
        }
        // Falls back to the application's own datasource: if the app sets datasource "dsA" and
        // ormsettings has no datasource key, ormsettings.datasource becomes "dsA".
        if (!ormSetting.containsKey(DATASOURCE)) {
            ormSetting.put(DATASOURCE, appSetting.get(DATASOURCE));
        }
        
        HibernateConfiguration config = new HibernateConfiguration(new ORMSettings(ormSetting), appLocation, appName);
        // A second call for the same application replaces the earlier configuration.
        configMap.put(appName,  config);      
    }

    public void buildSearchMetadata(String appName) {
        HibernateConfiguration config = configMap.get(appName);
        // Search metadata is built only when the application has a configuration and its ORM
        // settings enable search.
        if (config != null && config.getORMSettings().isSearchEnabled()) {
            config.buildSearchMetadata();
        }
    }

    public HibernateConfiguration getConfiguration(String appName) {
        return configMap.get(appName);
    }

    public HibernateConfiguration removeConfiguration(String appname) {
        return configMap.remove(appname);
    }
    
    public static HibernateConfiguration getCurrentConfiguration() {
        FusionContext ctx = FusionContext.getCurrent();
        String appName = ctx.getApplicationName();
        return getInstance().getConfiguration(appName);
    }
}
