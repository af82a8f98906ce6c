/*
 * Shared string constants for the cache helpers: tag actions, the cache object types, markers
 * placed within cache ids, and HTTP caching header names and values.
 */
package coldfusion.tagext.io.cache;

public interface CachingConstants {
	public static final String STR_CACHETAG = "CFCACHE";
	public static final String STR_CACHE = "CACHE";
	public static final String STR_SERVERCACHE = "SERVERCACHE";
	public static final String STR_CLIENTCACHE = "CLIENTCACHE";
	public static final String STR_OPTIMAL = "OPTIMAL";
	public static final String STR_FLUSH = "FLUSH";
	public static final String STR_PUT = "PUT";
    public static final String STR_GET = "GET";
	/**
	 * CacheTagHelper stores these object types in each CacheTO; getCacheMetadata accepts only
	 * TEMPLATE, OBJECT or QUERY, compared after trimming and upper-casing.
	 */
	public static final String STR_TEMPLATE = "TEMPLATE";
	public static final String STR_OBJECT = "OBJECT";
	public static final String STR_TEMPLATE_FRAGMENT="TEMPLATE_FRAGMENT";
	/**
	 * Also passed to clearCache when purgeAllQueryCache empties each application's query cache and
	 * the server-wide one.
	 */
	public static final String STR_QUERY="QUERY";
	
	// Markers used within cache ids
	public static final String STR_LINE ="_line:";
	public static final String STR_PAGEID = "_pageid:";
	
	public static final String EXPIRES = "Expires";
    public static final String CACHE_CONTROL = "Cache-Control";
    public static final String PUBLIC_MAX_AGE = "public,max-age=";
    public static final String PRAGMA = "Pragma";
    public static final String PUBLIC = "public";
    public static final String LAST_MODIFIED = "Last-Modified";
    

}
