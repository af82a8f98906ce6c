/*
 * Carries one cache operation's inputs from the tag or the functions to the cache. GenericEhcache
 * reads appname, objecttype and key to pick the region, id and value to build or find the entry,
 * and the two times to set its lifetime. All fields are public and mutable, so a caller may fill
 * one instance through the setters and reuse it.
 */
package coldfusion.tagext.io.cache;

/**
 * What a cache operation is about: the application, the object type (OBJECT, TEMPLATE, QUERY),
 * the region given by the page (key), the entry's id and value, and for a put its time to live
 * and idle time in seconds (-1: the region's own).
 */
public class CacheTO {
    public String appname;
    public String objecttype;
    public Object id;
    public Object value;
    /**
     * GenericEhcache.put makes the entry eternal when both times are 0, and sets only positive
     * values on the entry; any other value keeps the region's setting.
     */
    public long timeSpan = -1;
    public long idleTime = -1;
    public String key;
    /** Removal: the id names one entry (true) or is a pattern that entries contain (false). */
    public boolean exact = true;
    /** A lookup that only tests presence: no hit is counted and no error is raised. */
    public boolean getQuiet;
    public CacheTag tag;

    public CacheTO() {
    }

    public CacheTO(String appname, String objecttype, Object id, Object value, long timeSpan, long idleTime,
            String key, boolean exact, CacheTag tag) {
        this.appname = appname;
        this.objecttype = objecttype;
        this.id = id;
        this.value = value;
        this.timeSpan = timeSpan;
        this.idleTime = idleTime;
        this.key = key;
        this.exact = exact;
        this.tag = tag;
    }

    /** A page fragment of the tag: id is the fragment's key, value its output. */
    public CacheTO(CacheTag tag, String objecttype, String body) {
        // Everything comes from the tag: the id is getKey(), which counts this fragment the first
        // time it is called, the times are its days turned into seconds, the region is its key
        // attribute, and exact is true.
        this(tag.getAppName(), objecttype, tag.getKey(), body, tag.getTimespanForCache(), tag.getIdleTime(),
                tag.getCacheKey(), true, tag);
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExact(boolean exact) {
        this.exact = exact;
    }
}
