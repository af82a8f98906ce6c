/*
 * Hands out the GenericCache for the current request. It keeps one manager per application whose
 * settings name a cache configuration file, and a single server-wide manager for all other
 * requests. The static initializer sets the Ehcache sizeof filter property once at class load.
 * getCache then fixes the cache type and delegates to createEhcacheManager, which reads the
 * application name from the current FusionContext. stopCacheManager shuts down an application's
 * manager and drops it from the map.
 */
package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.tagext.io.cache.ehcache.GenericEhcache;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

public class GenericCacheFactory {
    
    private static final int CACHETYPE_UNKNOWN = -1;
    private static final int EHCACHE_TYPE = 0;
    private static final int JCS_TYPE = 1;
    
    public static final String CACHE_SETTINGS = "cache";
    private static final String CACHE_CONFIG = "configfile";
    public static final String CACHE_QUERY_SIZE = "querysize";
    public static final String USE_INTERNAL_QUERY_CACHE = "useinternalquerycache";
    
    /**
     * Set at most once, through setCacheType; both reads and writes go through synchronized
     * methods.
     */
    private static int currentCacheType = CACHETYPE_UNKNOWN;
    private static GenericCache currentCacheImpl = null;
    
    /**
     * Stays null until a request with an application name arrives, so getCacheManagerMap may
     * return null.
     */
    private static Map<String, GenericCache> cacheManagerMap = null;

    protected static Logger logger = CFLogs.MONITOR_LOG;
    static
    {
        // Setting sizeof filter for EHCache
        URL url;
        try {
            // Builds a jar: URL from this class's code source location; decoding turns escapes
            // such as %20 back into literal characters.
            url = GenericCacheFactory.class.getProtectionDomain().getCodeSource().getLocation();
            String jarPath = URLDecoder.decode(url.getFile(), "UTF-8");
            System.setProperty("net.sf.ehcache.sizeof.filter", "jar:file:" + jarPath + "!/coldfusion/tagext/io/cache/ehcache/cf-sizeof.filter");
        } catch (Exception e) {
            logger.error("CF Built-in sizeof filter could not be loaded", e);
        }
    }

    /*Returns Ehcache object.*/
    public static GenericCache getCache()
    {
        // An unknown type is fixed to Ehcache and then handled like the Ehcache case. If
        // setCacheType throws because another thread set the type first, the exception is only
        // logged and creation continues.
        switch (getCacheType())
        {
            case CACHETYPE_UNKNOWN:
                try {
                    setCacheType(EHCACHE_TYPE);
                }catch (Exception ex) {
                    logger.info(ex);
                }
                break;
            case EHCACHE_TYPE:
                break;
            // Logs and falls through to default, returning null, as does any other type value.
            case JCS_TYPE:
                logger.info("JCS cache is not implemented");
            default:
                return null;
        }
        return createEhcacheManager();
    }

    /**
     * The first successful call wins and every later call throws. JCS is rejected even as the
     * first value.
     */
    public static synchronized void setCacheType(int cacheType) throws Exception
    {
        if (currentCacheType != CACHETYPE_UNKNOWN)
        {
            throw new Exception("Cache type is already set.");
        } else if (cacheType == JCS_TYPE){
            throw new Exception("Invalid Cache type set");
        }

        currentCacheType = cacheType;
    }

    public static synchronized int getCacheType()
    {
        return currentCacheType;
    }

    /**
     * Return ehcache object. If application scope then create Ehcache Manager per
     * application scope and cache it else use server wide Ehcache Manager.
     *
     * @return Ehcache manager
     */
    private static GenericCache createEhcacheManager()
    {
        FusionContext context = FusionContext.getCurrent();
        if (context != null) {
            String appName = context.getApplicationName();
            if(appName == null && context.cacheConfig.applicationName != null){
                appName = context.cacheConfig.applicationName;
            }
            if (appName != null && !appName.equals("")) {
                // Double-checked creation under the class lock, so concurrent first requests share
                // one map.
                if (cacheManagerMap == null) {
                    synchronized(GenericCacheFactory.class){
                        if(cacheManagerMap == null){
                            cacheManagerMap = new ConcurrentHashMap<String, GenericCache>();
                        }
                    }
                }
                // Lookup and creation run under the map's lock, so one application gets one manager.
                synchronized (cacheManagerMap) {
                    GenericCache temp = cacheManagerMap.get(appName);
                    if (temp != null) {
                        return temp;
                    } else {
                        // A manager is built only if the application scope exists, has a cache
                        // settings map, and that map holds a configfile path. Otherwise nothing is
                        // stored, and the next call repeats this lookup.
                        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                        // Create cacheManager from cache configuration file
                        if (appScope != null) {
                            Map settingsMap = appScope.getApplicationSettingsMap();
                            Map cacheSettings = (Map) settingsMap.get(CACHE_SETTINGS);
                            if (cacheSettings != null) {
                                String cacheConfigPath = (String)cacheSettings.get(CACHE_CONFIG);
                                if (cacheConfigPath != null) {
                                    temp = new GenericEhcache(cacheConfigPath, appName);
                                    cacheManagerMap.put(appName, temp);
                                    return temp;
                                }
                            }
                        }

                    }
                }
            }
        }
        /* Fallback to server wide cache manager if no application cache manager is available*/
        return getServerWideCache();
    }

    public static Map<String, GenericCache> getCacheManagerMap()
    {
        return cacheManagerMap;
    }

    public static GenericCache getServerWideCache() {
        // Double-checked under the class lock, so only one server-wide GenericEhcache is
        // constructed.
        if (currentCacheImpl == null) {
            synchronized(GenericCacheFactory.class){
                if (currentCacheImpl == null) {
                    currentCacheImpl = new GenericEhcache();
                }
            }
        }

        return currentCacheImpl;
    }

    public static void stopCacheManager(String application) {
        if (application != null && cacheManagerMap != null) {
            GenericCache cacheManager = cacheManagerMap.get(application);
            // Shuts down only a live Ehcache manager; a missing entry, a different GenericCache
            // type, or an already stopped manager is skipped.
            try {
                if (cacheManager instanceof GenericEhcache) {
                    GenericEhcache mgr = (GenericEhcache)cacheManager;
                    CacheManager ehcacheManager = mgr.getCacheManager();
                    if (ehcacheManager != null && ehcacheManager.getStatus().equals(Status.STATUS_ALIVE)) {
                        ehcacheManager.shutdown();
                    }
                }
            } catch(Exception e){
                CFLogs.SERVER_LOG.error("Failed to shutdown cache manager for application " + application + " - " + e);
            }
            // The entry is removed even when shutdown failed, so the next request for this
            // application builds a new manager.
            cacheManagerMap.remove(application);
        }
    }
}
