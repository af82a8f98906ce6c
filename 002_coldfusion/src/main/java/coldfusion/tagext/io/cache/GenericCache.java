/*
 * Defines the abstract cache service that concrete back ends extend, along with the key names and
 * value converters they share. Subclasses implement the abstract methods that create, read, write,
 * remove and describe caches. The protected to*Value helpers turn loosely typed configuration
 * values into ints, longs, floats, booleans and strings. Each helper first converts the default
 * through Cast, then checks whether the input is valid, and uses the default only when the input
 * is invalid and a default was given. The class holds no mutable state, since every field is a
 * final string constant.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.CFDumpable;

import java.util.List;
import java.util.Map;

public abstract class GenericCache implements CFDumpable {
    
    /**
     * Upper-case key names for per-item statistics. They are final instance fields, not static
     * ones, so callers reach them through a cache instance.
     */
    public final String STR_CREATETIME      = "CREATEDTIME";
    public final String STR_LASTHIT         = "LASTHIT";
    public final String STR_TIMESPAN        = "TIMESPAN";
    public final String STR_IDLETIME        = "IDLETIME";
    public final String STR_HITCOUNT        = "HITCOUNT";
    public final String STR_CACHEHITCOUNT   = "CACHE_HITCOUNT";
    public final String STR_CACHEMISSCOUNT  = "CACHE_MISSCOUNT";
    public final String STR_SIZE            = "SIZE";
    public final String STR_LASTUPDATED     = "LASTUPDATED";
    public final String STR_CACHENAME       = "NAME";
    
    public final String META_APPNAME        = "APPLICATIONNAME";
    public final String META_CACHESIZE      = "CACHESIZE";
    public final String META_HITRATIO       = "HITRATIO";
    public final String META_NUMBER         = "NUMBER";
    public final String META_ID             = "ID";
    /**
     * META_SIZE and META_HITCOUNT hold the same text as STR_SIZE and STR_HITCOUNT.
     */
    public final String META_SIZE           = "SIZE";
    public final String META_HITCOUNT       = "HITCOUNT";
    public final String META_OBJECTS        = "OBJECTS";
    
    // common properties
    public final String PROP_MAXELEMENTSINMEMORY    = "MAXELEMENTSINMEMORY";
    public final String PROP_MAXELEMENTSONDISK      = "MAXELEMENTSONDISK";
    public final String PROP_ETERNAL                = "ETERNAL";
    public final String PROP_TIMETOIDLESECONDS      = "TIMETOIDLESECONDS";
    public final String PROP_TIMETOLIVESECONDS      = "TIMETOLIVESECONDS";
    public final String PROP_OVERFLOWTODISK         = "OVERFLOWTODISK";
    public final String PROP_DISKPERSISTENT         = "DISKPERSISTENT";
    public final String PROP_MEMORYEVICTIONPOLICY   = "MEMORYEVICTIONPOLICY";
    /**
     * Ehcache spelling of the eviction policy key: MEMORYSTOREEVICTIONPOLICY, where the generic
     * PROP_MEMORYEVICTIONPOLICY is MEMORYEVICTIONPOLICY.
     */
    public final String EHCACHE_PROP_MEMORYEVICTIONPOLICY   = "MEMORYSTOREEVICTIONPOLICY";
    public final String EHCACHE_PROP_DISKSTOREPATH  = "DISKSTOREPATH";
    public final String PROP_OBJECTTYPE             = "OBJECTTYPE";
    public final String PROP_DISKSTORE              = "DISKSTORE";
    public final String STR_ALL                     = "ALL";
    public final String PROP_DISKSPOOLBUFFERSIZE    = "DISKSPOOLBUFFERSIZEMB";
    public final String PROP_DISKEXPIRYTHREADINTERVALSECONDS    = "DISKEXPIRYTHREADINTERVALSECONDS";
    public final String PROP_CLEARONFLUSH           = "CLEARONFLUSH";
    public final String PROP_STATISTICS             = "STATISTICS";

    //Cache Service methods.............................................................................................
    public abstract void setCacheProperties(Map attributes, String defaultCacheName);

    public abstract Object createCache(String cacheName, String regionName, String action, Map attributes);

    public abstract boolean cacheExists(String cacheName);

    //This method fetches cached objects
    public abstract Object get(CacheTO cacheTO, boolean isTemplateCache);

    //This method returns metadata
    public abstract Map getMetadata(CacheTO cacheTO);

    //This method returns cache meta data for the object cache
    public abstract List getObjectCacheMetadata(String cacheName);

    //This method returns cache meta data for the template cache
    public abstract List getTemplateCacheMetadata(String cacheName);

    //This method fetches all cache ids
    public abstract List getAllCacheIds(CacheTO cacheTO, boolean isTemplateCache);

    //This is single delete end point
    public abstract boolean remove(CacheTO cacheTo);

    //write object to cache
    public abstract void put(CacheTO cacheTO, boolean isTemplateCache);

    //This method returns cache properties
    public abstract List getCacheProperties(String cacheName);

    //This method returns metadata for all caches in service
    public abstract List getAllServerCacheMetadata();

    public abstract Object getCache(String cacheName, String regionName, String action);

    public abstract void clearCache(String cacheName);

    public abstract Struct getAllCacheMetadataForMonitoring(Object cacheSettings, String cacheName);

    public abstract void removeCache(String cacheName);

    public abstract String[] getAllCacheNames();

    /**
     * Tells callers whether this instance serves a single application rather than the whole
     * server; each subclass decides the answer.
     */
    public abstract boolean isApplicationSpecificCache();

    /**
     * Label reported through CFDumpable, the same for every subclass that does not override it.
     */
    @Override
    public String getLabel() {
       return "Cache";
    }

    /**
     * return defaultValue if the configuration value is not valid
     * @param defaultValue if not null, the return type should be integer
     */
    protected int toIntValue(Object value, Object defaultValue){
        // Starts at 0, so a null value with a null default returns 0.
        int parsedVal = 0;
        if(defaultValue != null){
            // The default is converted up front so that the later (Integer) unboxing receives the
            // Cast result rather than the raw object.
            defaultValue = Cast._int(defaultValue);
        }
        boolean error = true;
        if(value != null && value instanceof String){
            // A non-numeric string makes Integer.parseInt throw NumberFormatException, which
            // propagates out instead of falling back to the default.
            parsedVal = Integer.parseInt((String)value);
            error = false;
        }else if(value != null){
            if(value instanceof Integer){
                parsedVal = (Integer)value;
            }else if(value instanceof Double){
                // Truncates toward zero: 3.9 becomes 3 and -0.5 becomes 0, which then passes the
                // negative check.
                parsedVal = ((Double)value).intValue();
            }else if (value instanceof Long){
                parsedVal = ((Long)value).intValue();
            }
            error = false;
        }

        // Negatives are invalid, but zero is accepted. For example, "-5" with default 10 gives 10,
        // "0" gives 0, and "-5" with no default gives -5.
        if(parsedVal < 0){
            error = true;
        }

        if(error && defaultValue != null){
            parsedVal = (Integer)defaultValue;
        }

        return parsedVal;
    }

    /**
     * return defaultValue if the configuration value is not valid
     * @param defaultValue if not null, the return type should be boolean
     *         default is false if there is not defaultValue for a boolean configuration
     */
    protected boolean toBooleanValue(Object value, Object defaultValue){
        // Also the result when the value is invalid and no default is given.
        boolean parsedVal = false;
        if(defaultValue != null){
            defaultValue = Cast._boolean(defaultValue);
        }
        boolean error = true;
        if(value != null && value instanceof String){
            // "YES" and "1" are matched ignoring case before the standard parse, which accepts
            // only "true" in any case. Any other string, such as "no" or "2", yields false and
            // still counts as valid, so the default is not used.
            if ("YES".equalsIgnoreCase((String)value)) {
                parsedVal = true;
            }else if("1".equalsIgnoreCase((String)value)){
                parsedVal = true;
            }else{
                parsedVal = Boolean.parseBoolean((String)value);
            }
            error = false;
        }else if(value != null && value instanceof Boolean){
            parsedVal = (Boolean) value;
            error = false;
        }

        if(error && defaultValue != null){
            parsedVal = (Boolean)defaultValue;
        }
        return parsedVal;
    }

    /**
     * return defaultValue if the configuration value is not valid
     * @param defaultValue if not null, the return type should be long
     */
    protected Object toLongValue(Object value, Object defaultValue){
        // Follows the same rules as toIntValue using long arithmetic; the result is boxed, so
        // callers receive a Long typed as Object.
        long parsedVal = 0;
        if(defaultValue != null){
            defaultValue = Cast._long(defaultValue);
        }
        boolean error = true;
        if(value != null && value instanceof String){
            // Non-numeric text throws NumberFormatException here, as in the int case.
            parsedVal = Long.parseLong((String)value);
            error = false;
        }else if(value != null){
            if(value instanceof Integer){
                parsedVal = (long)(Integer)value;
            }else if(value instanceof Double){
                parsedVal = ((Double)value).longValue();
            }else if (value instanceof Long){
                parsedVal = (Long)value;
            }
            error = false;
        }

        // For example, -1 with default 60 returns 60.
        if(parsedVal < 0){
            error = true;
        }

        if(error && defaultValue != null){
            parsedVal = (Long)defaultValue;
        }

        return parsedVal;
    }

    /**
     * return defaultValue if the configuration value is not valid
     * @param defaultValue if not null, the return type should be String
     */
    protected String toStringValue(Object value, Object defaultValue){
        // Only String input counts as valid. Any other type, including numbers, is replaced by the
        // default, or by an empty string when there is no default.
        String parsedVal = "";
        if(defaultValue != null){
            defaultValue = Cast._String(defaultValue);
        }

        boolean error = true;
        // A String passes through unchanged, including a blank one, so blank text does not trigger
        // the default.
        if(value != null && value instanceof String){
            parsedVal = (String) value;
            error = false;
        }

        if(error && defaultValue != null){
            parsedVal = (String)defaultValue;
        }
        return parsedVal;
    }

    /**
     * Uses the same validation as toIntValue with float conversion, and returns the result boxed
     * as a Float.
     */
    protected Object toFloatValue(Object value, Object defaultValue) {
        float parsedVal = 0.0F;
        if (defaultValue != null) {
             defaultValue = Cast._float(defaultValue);
        }
        boolean error = true;

        if (value != null && value instanceof String) {
            // Accepts decimal text such as "0.75"; malformed text throws NumberFormatException.
            parsedVal = Float.parseFloat((String) value);
            error = false;
        } else if (value != null) {
             if (value instanceof Integer) {
                 parsedVal = ((Integer) value).floatValue();
             } else if (value instanceof Double) {
                 parsedVal = ((Double) value).floatValue();
             } else if (value instanceof Long) {
                 parsedVal = ((Long) value).floatValue();
             }
             error = false;
        }

        // For example, -0.25 with default 0.5 returns 0.5, while 0.0 is kept.
        if (parsedVal < 0) {
             error = true;
        }

        if (error && defaultValue != null) {
             parsedVal = (Float) defaultValue;
        }
        return parsedVal;
    }
}
