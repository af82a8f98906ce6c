/*
 * Backs the cache tag and functions with one Ehcache CacheManager per instance: a server-wide one
 * or one per application built from that application's configuration file. Every entry operation
 * first turns a CacheTO into a region name with regionName, then gets the region with region().
 * Regions named after a type are created on first use from the default settings; a page's own
 * regions must have been made by createCache. The properties and monitoring methods read region
 * settings and statistics into Structs for the page. The properties methods take the application
 * from the current FusionContext, not from this instance.
 */
package coldfusion.tagext.io.cache.ehcache;

import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CachingConstants;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

/**
 * The cache on Ehcache. Each application has a region per object type, named by the application
 * and the type ("myappOBJECT", "myappTEMPLATE", "myappQUERY"; without an application the type
 * alone); a page may name a region of its own (key), which the cache functions create and remove.
 * Region names are kept in upper case, since the page names them without regard to case.
 */
public class GenericEhcache extends GenericCache {
    /**
     * Numbers every manager made in this JVM so manager names never repeat, since Ehcache refuses
     * a second manager with a name already in use.
     */
    private static final AtomicInteger managers = new AtomicInteger();
    /**
     * Keys and names equal to one of these, in any case, mean an object type and not a region of
     * the page's own.
     */
    private static final String[] TYPES = { CachingConstants.STR_OBJECT, CachingConstants.STR_TEMPLATE,
            CachingConstants.STR_QUERY };

    private final CacheManager manager;
    private final String appName;

    /** The server-wide cache. */
    public GenericEhcache() {
        // The default cache configuration is what addCacheIfAbsent(name) uses when an
        // application's type region is first needed.
        Configuration config = new Configuration();
        config.setName("cfserver" + managers.incrementAndGet());
        // Turns off Ehcache's check for updates when the manager starts.
        config.setUpdateCheck(false);
        config.defaultCache(defaults());
        manager = new CacheManager(config);
        appName = null;
    }

    /** The cache of one application, set up from its Ehcache configuration file. */
    public GenericEhcache(String configFile, String appName) {
        // The application's file sets its regions; an unreadable or invalid file fails here,
        // before any manager exists.
        Configuration config = ConfigurationFactory.parseConfiguration(new File(configFile));
        config.setName("cfapp" + managers.incrementAndGet() + "_" + appName);
        config.setUpdateCheck(false);
        // A default is added only when the file lacks one, so regions created on first use still
        // have settings.
        if (config.getDefaultCacheConfiguration() == null)
            config.defaultCache(defaults());
        manager = new CacheManager(config);
        this.appName = appName;
    }

    private static CacheConfiguration defaults() {
        // One day (86400 s) to live and to idle, at most 10000 entries in heap, least recently
        // used evicted first.
        return new CacheConfiguration().maxEntriesLocalHeap(10000).eternal(false).timeToIdleSeconds(86400)
                .timeToLiveSeconds(86400).memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LRU);
    }

    public CacheManager getCacheManager() {
        return manager;
    }

    public boolean isApplicationSpecificCache() {
        return appName != null;
    }

    // ---------------------------------------------------------------- regions

    private static boolean isType(String name) {
        for (String t : TYPES)
            if (t.equalsIgnoreCase(name))
                return true;
        return false;
    }

    /** The region of an operation: the page's own (key) or the application's one for the type. */
    private static String regionName(String app, String objectType, String key) {
        if (key != null && key.trim().length() > 0 && !isType(key))
            return key.trim().toUpperCase();
        String type = key != null && isType(key) ? key.trim() : objectType;
        type = type == null || type.trim().length() == 0 ? CachingConstants.STR_OBJECT : type.trim();
        return (app == null ? "" : app.toUpperCase()) + type.toUpperCase();
    }

    private static String regionName(CacheTO to) {
        return regionName(to.appname, to.objecttype, to.key);
    }

    /** The region; the application's regions are made on first use, a page's own must exist. */
    private Cache region(String name, boolean own, boolean mustExist) {
        // own regions are never created here. With mustExist false, a missing one comes back as
        // null and callers treat that as nothing to do.
        Cache cache = manager.getCache(name);
        if (cache == null && !own) {
            manager.addCacheIfAbsent(name);
            cache = manager.getCache(name);
        }
        if (cache == null && mustExist)
            throw new CacheExceptions.CacheNotFoundException(name);
        return cache;
    }

    private Cache region(CacheTO to, boolean mustExist) {
        // own is worked out with the same test as regionName's first branch, so a page's region is
        // never created by accident.
        return region(regionName(to), to.key != null && to.key.trim().length() > 0 && !isType(to.key), mustExist);
    }

    public boolean cacheExists(String cacheName) {
        // Upper-cased because every region is stored under an upper-case name.
        return cacheName != null && manager.cacheExists(cacheName.trim().toUpperCase());
    }

    /** CacheRegionNew: a region of the page's own with the given properties. */
    public Object createCache(String cacheName, String regionName, String action, Map attributes) {
        // Starts from the defaults and overrides them with the attributes that apply() knows;
        // other keys are ignored.
        String name = cacheName.trim().toUpperCase();
        CacheConfiguration config = defaults().name(name);
        if (attributes != null)
            apply(config, attributes);
        Cache cache = new Cache(config);
        // If the name already exists, the new Cache is dropped and the existing region is returned
        // unchanged.
        if (!manager.cacheExists(name))
            manager.addCache(cache);
        return manager.getCache(name);
    }

    public void removeCache(String cacheName) {
        String name = cacheName.trim().toUpperCase();
        if (!manager.cacheExists(name))
            throw new CacheExceptions.CacheNotFoundException(cacheName);
        manager.removeCache(name);
    }

    /** The Ehcache region itself: (application, type) or (-, -, a region of the page's own). */
    public Object getCache(String cacheName, String regionName, String action) {
        // With action set, action is the region: a type name gives the type's region with no
        // application prefix, created if needed, and any other name must already exist as the
        // page's own.
        if (action != null)
            return region(regionName(null, null, action), !isType(action), true);
        return region(regionName(cacheName, regionName, null), false, true);
    }

    /** Empties every region of that name or of that type (QUERY empties all query regions). */
    public void clearCache(String cacheName) {
        String name = cacheName.toUpperCase();
        for (String n : manager.getCacheNames())
            if (n.equals(name) || (isType(cacheName) && n.endsWith(name)))
                manager.getCache(n).removeAll();
    }

    public String[] getAllCacheNames() {
        return manager.getCacheNames();
    }

    // ---------------------------------------------------------------- entries

    public void put(CacheTO to, boolean throwOnError) {
        // With throwOnError false, a missing own region makes the put do nothing.
        Cache cache = region(to, throwOnError);
        if (cache == null)
            return;
        Element e = new Element(to.id, to.value);
        // Both times 0 makes the entry eternal. Otherwise only positive times are set, so timespan
        // 0 with idle -1 keeps the region's own times.
        if (to.timeSpan == 0 && to.idleTime == 0)
            e.setEternal(true);
        else {
            if (to.timeSpan > 0)
                e.setTimeToLive((int) Math.min(Integer.MAX_VALUE, to.timeSpan));
            if (to.idleTime > 0)
                e.setTimeToIdle((int) Math.min(Integer.MAX_VALUE, to.idleTime));
        }
        cache.put(e);
    }

    public Object get(CacheTO to, boolean throwOnError) {
        // A quiet lookup never throws for a missing region; it just returns null.
        Cache cache = region(to, throwOnError && !to.getQuiet);
        if (cache == null || to.id == null)
            return null;
        // getQuiet neither counts a hit nor updates the entry's access time, so a presence test
        // leaves the statistics and idle timing as they were.
        Element e = to.getQuiet ? cache.getQuiet(to.id) : cache.get(to.id);
        // The explicit check keeps a quiet lookup from returning an entry that has already
        // expired.
        if (e != null && to.getQuiet && e.isExpired())
            return null;
        return e == null ? null : e.getObjectValue();
    }

    /**
     * Removes the entry; with no id every entry of the region; with exact false every entry whose
     * id contains the given one (a * in it stands for any text). True when something went.
     */
    public boolean remove(CacheTO to) {
        // A missing region is not an error here; it just returns false.
        Cache cache = region(to, false);
        if (cache == null)
            return false;
        if (to.id == null) {
            // Reports true even when the region was already empty.
            cache.removeAll();
            return true;
        }
        if (to.exact)
            return cache.remove(to.id);
        // Both the pattern and each id are lower-cased, so matching ignores case.
        String pattern = String.valueOf(to.id).toLowerCase();
        boolean removed = false;
        // The loop works on a copy of the keys so entries can be removed while it runs.
        for (Object k : new ArrayList(cache.getKeys())) {
            String id = String.valueOf(k).toLowerCase();
            // With a *, the whole id must match: "user*" matches "user1" but not "myuser1".
            // Without one, containing is enough: "user" matches "myuser1".
            if (pattern.indexOf('*') >= 0 ? id.matches(wildcard(pattern)) : id.contains(pattern))
                removed |= cache.remove(k);
        }
        return removed;
    }

    /**
     * Quotes the text between stars and joins the pieces with ".*": "a*b" becomes \Qa\E.*\Qb\E,
     * and "a*" becomes \Qa\E.*\Q\E, matching any id that starts with a. The limit -1 keeps the
     * empty piece after a trailing star.
     */
    private static String wildcard(String pattern) {
        StringBuilder re = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (re.length() > 0 || pattern.startsWith("*"))
                re.append(".*");
            re.append(java.util.regex.Pattern.quote(part));
        }
        return re.toString();
    }

    public List getAllCacheIds(CacheTO to, boolean accurate) {
        Cache cache = region(to, false);
        List ids = new ArrayList();
        // accurate drops expired entries, at the cost of checking each one; without it the list
        // may include ids that have expired.
        if (cache != null)
            ids.addAll(accurate ? cache.getKeysWithExpiryCheck() : cache.getKeys());
        return ids;
    }

    /** The entry's times and hits, or with no id the region's size and hit counts. */
    public Map getMetadata(CacheTO to) {
        // The region must exist, otherwise CacheNotFoundException. An id that isn't in it gives an
        // empty struct.
        Cache cache = region(to, true);
        Struct meta = new Struct();
        if (to.id == null) {
            meta.put(STR_SIZE, Double.valueOf(cache.getSize()));
            meta.put(STR_CACHEHITCOUNT, Double.valueOf(cache.getStatistics().getCacheHits()));
            meta.put(STR_CACHEMISSCOUNT, Double.valueOf(cache.getStatistics().getCacheMisses()));
            return meta;
        }
        Element e = cache.getQuiet(to.id);
        if (e == null)
            return meta;
        meta.put(STR_CREATETIME, new OleDateTime(e.getCreationTime()));
        // A last access or update time of 0 means the entry was never read or updated, so its
        // creation time is reported instead.
        meta.put(STR_LASTHIT, new OleDateTime(e.getLastAccessTime() == 0 ? e.getCreationTime() : e.getLastAccessTime()));
        meta.put(STR_LASTUPDATED, new OleDateTime(e.getLastUpdateTime() == 0 ? e.getCreationTime() : e.getLastUpdateTime()));
        meta.put(STR_TIMESPAN, Double.valueOf(e.getTimeToLive()));
        meta.put(STR_IDLETIME, Double.valueOf(e.getTimeToIdle()));
        meta.put(STR_HITCOUNT, Double.valueOf(e.getHitCount()));
        meta.put(STR_SIZE, Double.valueOf(e.getSerializedSize()));
        meta.put(STR_CACHEHITCOUNT, Double.valueOf(cache.getStatistics().getCacheHits()));
        meta.put(STR_CACHEMISSCOUNT, Double.valueOf(cache.getStatistics().getCacheMisses()));
        return meta;
    }

    public List getObjectCacheMetadata(String app) {
        // Uses manager.getCache rather than region(), so a region not yet created is not created
        // here and gives an empty list.
        return entries(regionName(app, CachingConstants.STR_OBJECT, null));
    }

    public List getTemplateCacheMetadata(String app) {
        return entries(regionName(app, CachingConstants.STR_TEMPLATE, null));
    }

    /** A struct (ID, SIZE, HITCOUNT, CREATEDTIME, LASTHIT) for each entry of the region. */
    private List entries(String name) {
        List list = new ArrayList();
        Cache cache = manager.getCache(name);
        if (cache == null)
            return list;
        // Only unexpired keys are listed. getQuiet keeps the listing itself from adding to
        // HITCOUNT, and an entry removed in the meantime comes back null and is skipped.
        for (Object k : cache.getKeysWithExpiryCheck()) {
            Element e = cache.getQuiet(k);
            if (e == null)
                continue;
            Struct s = new Struct();
            s.put(META_ID, String.valueOf(k));
            s.put(META_SIZE, Double.valueOf(e.getSerializedSize()));
            s.put(META_HITCOUNT, Double.valueOf(e.getHitCount()));
            s.put(STR_CREATETIME, new OleDateTime(e.getCreationTime()));
            s.put(STR_LASTHIT, new OleDateTime(e.getLastAccessTime() == 0 ? e.getCreationTime() : e.getLastAccessTime()));
            list.add(s);
        }
        return list;
    }

    // ---------------------------------------------------------------- properties

    /**
     * CacheGetProperties: the settings of a region of the page's own, or of the application's
     * regions of one type (OBJECT, TEMPLATE) or of both (null).
     */
    public List getCacheProperties(String cacheName) {
        List list = new ArrayList();
        // Null outside a request; the regions are then the bare type names such as "OBJECT".
        String app = currentApp();
        if (cacheName == null || cacheName.trim().length() == 0) {
            list.add(properties(region(regionName(app, CachingConstants.STR_OBJECT, null), false, true),
                    CachingConstants.STR_OBJECT));
            list.add(properties(region(regionName(app, CachingConstants.STR_TEMPLATE, null), false, true),
                    CachingConstants.STR_TEMPLATE));
        } else {
            boolean own = !isType(cacheName);
            Cache cache = region(own ? cacheName.trim().toUpperCase() : regionName(app, cacheName, null), own, true);
            // A region of the page's own is reported under its name as given; a type is reported
            // upper-cased, "template" as "TEMPLATE".
            list.add(properties(cache, own ? cacheName : cacheName.toUpperCase()));
        }
        return list;
    }

    private Struct properties(Cache cache, String type) {
        CacheConfiguration c = cache.getCacheConfiguration();
        Struct s = new Struct();
        s.put(PROP_MAXELEMENTSINMEMORY, Double.valueOf(c.getMaxEntriesLocalHeap()));
        s.put(PROP_MAXELEMENTSONDISK, Double.valueOf(c.getMaxElementsOnDisk()));
        s.put(PROP_ETERNAL, Boolean.valueOf(c.isEternal()));
        s.put(PROP_TIMETOIDLESECONDS, Double.valueOf(c.getTimeToIdleSeconds()));
        s.put(PROP_TIMETOLIVESECONDS, Double.valueOf(c.getTimeToLiveSeconds()));
        s.put(PROP_OVERFLOWTODISK, Boolean.valueOf(c.isOverflowToDisk()));
        s.put(PROP_DISKPERSISTENT, Boolean.valueOf(c.isDiskPersistent()));
        s.put(PROP_MEMORYEVICTIONPOLICY, c.getMemoryStoreEvictionPolicy().toString());
        s.put(PROP_OBJECTTYPE, type);
        return s;
    }

    /**
     * CacheSetProperties: sets the given settings on a region of the page's own (defaultCacheName)
     * or on the application's regions of OBJECTTYPE (OBJECT, TEMPLATE or ALL; OBJECT by default).
     */
    public void setCacheProperties(Map attributes, String defaultCacheName) {
        String app = currentApp();
        Map props = new Struct();
        props.putAll(attributes);
        List<Cache> targets = new ArrayList<>();
        if (defaultCacheName != null && defaultCacheName.trim().length() > 0 && !isType(defaultCacheName)) {
            // A region of the page's own must already exist, otherwise CacheNotFoundException.
            targets.add(region(defaultCacheName.trim().toUpperCase(), true, true));
        } else {
            // The OBJECTTYPE setting wins; without it a type name passed as defaultCacheName is
            // used, and without that OBJECT. For example OBJECTTYPE "all" selects both the OBJECT
            // and TEMPLATE regions.
            String type = toStringValue(props.get(PROP_OBJECTTYPE),
                    defaultCacheName != null ? defaultCacheName : CachingConstants.STR_OBJECT).toUpperCase();
            if (type.equals(STR_ALL) || type.equals(CachingConstants.STR_OBJECT))
                targets.add(region(regionName(app, CachingConstants.STR_OBJECT, null), false, true));
            if (type.equals(STR_ALL) || type.equals(CachingConstants.STR_TEMPLATE))
                targets.add(region(regionName(app, CachingConstants.STR_TEMPLATE, null), false, true));
            // A type matching none of the branches, such as "QUERY", selects no region and is
            // rejected.
            if (targets.isEmpty())
                CacheExceptions.throwInvalidAttributeException(PROP_OBJECTTYPE, type, "CACHESETPROPERTIES function");
        }
        for (Cache c : targets)
            apply(c.getCacheConfiguration(), props);
    }

    private void apply(CacheConfiguration c, Map props) {
        // Keys are compared in upper case. Keys it doesn't know, OBJECTTYPE among them, are
        // skipped. Each setting gets its current value as the fallback when the given value can't
        // be read.
        for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = String.valueOf(entry.getKey()).toUpperCase();
            Object v = entry.getValue();
            if (name.equals(PROP_MAXELEMENTSINMEMORY))
                c.setMaxEntriesLocalHeap(toIntValue(v, Integer.valueOf((int) c.getMaxEntriesLocalHeap())));
            else if (name.equals(PROP_MAXELEMENTSONDISK))
                c.setMaxElementsOnDisk(toIntValue(v, Integer.valueOf(c.getMaxElementsOnDisk())));
            else if (name.equals(PROP_ETERNAL))
                c.setEternal(toBooleanValue(v, Boolean.valueOf(c.isEternal())));
            else if (name.equals(PROP_TIMETOIDLESECONDS))
                c.setTimeToIdleSeconds((Long) toLongValue(v, Long.valueOf(c.getTimeToIdleSeconds())));
            else if (name.equals(PROP_TIMETOLIVESECONDS))
                c.setTimeToLiveSeconds((Long) toLongValue(v, Long.valueOf(c.getTimeToLiveSeconds())));
            else if (name.equals(PROP_MEMORYEVICTIONPOLICY) || name.equals(EHCACHE_PROP_MEMORYEVICTIONPOLICY))
                c.setMemoryStoreEvictionPolicyFromObject(
                        MemoryStoreEvictionPolicy.fromString(toStringValue(v, "LRU")));
        }
    }

    // ---------------------------------------------------------------- monitoring

    /** What cfdump shows of the cache: the monitoring data of each region. */
    public Object getMetadata() {
        return getAllServerCacheMetadata();
    }

    public List getAllServerCacheMetadata() {
        List list = new ArrayList();
        for (String name : manager.getCacheNames())
            list.add(getAllCacheMetadataForMonitoring(manager, name));
        return list;
    }

    /** NAME, SIZE (entries), OBJECTS, CACHE_HITCOUNT, CACHE_MISSCOUNT, HITRATIO of a region. */
    public Struct getAllCacheMetadataForMonitoring(Object cacheSettings, String cacheName) {
        // Anything other than a CacheManager falls back to this instance's manager.
        CacheManager m = cacheSettings instanceof CacheManager ? (CacheManager) cacheSettings : manager;
        Struct s = new Struct();
        Cache cache = m.getCache(cacheName);
        s.put(STR_CACHENAME, cacheName);
        // A name not found gives a struct holding only the name.
        if (cache == null)
            return s;
        long hits = cache.getStatistics().getCacheHits();
        long misses = cache.getStatistics().getCacheMisses();
        s.put(META_APPNAME, appName == null ? "" : appName);
        s.put(STR_SIZE, Double.valueOf(cache.getSize()));
        s.put(META_OBJECTS, Double.valueOf(cache.getStatistics().getObjectCount()));
        s.put(STR_CACHEHITCOUNT, Double.valueOf(hits));
        s.put(STR_CACHEMISSCOUNT, Double.valueOf(misses));
        // 3 hits and 1 miss give 0.75. With no lookups at all the ratio is 0 instead of a division
        // by zero.
        s.put(META_HITRATIO, Double.valueOf(hits + misses == 0 ? 0 : (double) hits / (hits + misses)));
        return s;
    }

    private static String currentApp() {
        coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
        return fc == null ? null : fc.getApplicationName();
    }
}
