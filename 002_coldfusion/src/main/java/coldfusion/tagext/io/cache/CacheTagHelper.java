package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CachedBufferedOutputStream;
import coldfusion.runtime.Cast;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.Struct;
import coldfusion.sql.CacheDetails;
import coldfusion.sql.QueryDetails;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;
import coldfusion.tagext.io.cache.ehcache.GenericEhcache;
import coldfusion.tagext.io.cache.ehcache.GenericResponseWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyContent;

import net.sf.ehcache.constructs.web.ResponseHeadersNotModifiableException;
import net.sf.ehcache.constructs.web.ResponseUtil;

/**
 * Static helpers behind the CFCACHE tag and the cache functions. Every lookup is keyed by a
 * CacheTO built from application name, object type, id and key.
 */
public class CacheTagHelper implements CachingConstants {

	/**
	 * Checks and sends the cache page to response writer from cache if it exists
	 * 
	 * @return if cache exists returns false. otherwise true
	 */
	static boolean checkFromTemplateCache(CacheTag tag) {

		boolean evaluate = true;

		GenericCache templateCache = GenericCacheFactory.getCache();

		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(tag.getAppName());
		cacheTO.setObjecttype(CachingConstants.STR_TEMPLATE);
		cacheTO.setId(tag.getKey());
		cacheTO.setKey(tag.getCacheKey());
		Object cacheval = templateCache.get(cacheTO, false);

		// Any non-null value means the body is skipped. Only String and EHcachePageInfo values are
		// actually written.
		if (cacheval != null) { // cache exists, get the info and send it to response writer
			try {
				if (cacheval instanceof String) {
					tag.getPageWriter().write((String) cacheval);
				} else if (cacheval instanceof EHcachePageInfo) {
					// Status, content type and headers are set before the body is written. They
					// cannot be changed once the response is committed.
					writeResponse(tag.getRequest(), tag.getResponse(),
							(EHcachePageInfo) cacheval);
					// The cached page was written to the response; discard the buffered output.
					tag.getOut().clear();
				}
			} catch (IOException ioe) {
				// On an I/O failure the tag body is evaluated again, even if part of the cached
				// page was already sent.
				return true;
			}
			evaluate = false;
		}

		return evaluate;
	}
	
	/**
     * Write the cached page (status, content type, headers and body) to the response.
     *
     * @param hrequest
     * @param hresponse
     * @param pageInfo
     */
    private static void writeResponse(HttpServletRequest hrequest, HttpServletResponse hresponse,
            EHcachePageInfo pageInfo) throws IOException, ResponseHeadersNotModifiableException {
        setStatus(hresponse, pageInfo);
        setContentType(hresponse, pageInfo);
        setHeaders(pageInfo, hresponse);
        writeContent(hrequest, hresponse, pageInfo);
    }

	
    /**
     * @param request
     * @return true if gzip is an acceptable encoding
     */
    private static boolean acceptsGzipEncoding(HttpServletRequest request) {
        return acceptsEncoding(request, "gzip");
    }

    /**
     * Checks if the specified encoding is acceptable to the request
     * @param request
     * @param encoding
     * @return - true if the content is acceptable and false otherwise
     */
    private static boolean acceptsEncoding(HttpServletRequest request, String encoding) {
        return headerContains(request, "Accept-Encoding", encoding);
    }

    /**
     * @param request
     * @param header
     * @param value
     * @return true if the request header contains the value
     */
    private static boolean headerContains(HttpServletRequest request, String header, String value) {

        Enumeration accepted = request.getHeaders(header);
        while (accepted.hasMoreElements()) {
            String headerValue = (String) accepted.nextElement();
            // This is a substring match, so "gzip" also matches values such as "x-gzip" or
            // "gzip;q=0".
            if (headerValue.indexOf(value) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param hresponse
     * @param pageInfo
     */
    private static void setStatus(HttpServletResponse hresponse, EHcachePageInfo pageInfo) {
        hresponse.setStatus(pageInfo.getStatusCode());
    }

    /**
     * Sets the headers
     */
    private static void setHeaders(EHcachePageInfo pageInfo, HttpServletResponse hresponse) {
        Collection headers = pageInfo.getHeaders();
        int header = 0;
        int value = 1;
        for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
            // Each entry is a two-element name/value array. addHeader keeps repeated header names
            // rather than replacing them.
            String[] headerPair = (String[]) iterator.next();
            hresponse.addHeader(headerPair[header], headerPair[value]);
        }
    }

    /**
     *
     * @param hresponse
     * @param pageInfo
     */
    private static void setContentType(HttpServletResponse hresponse, EHcachePageInfo pageInfo) {
        hresponse.setContentType(pageInfo.getContentType());
    }

    /**
     * Writes the ungzipped body, or an empty body if the request and status
     * code require that no body be sent.
     *
     * @param hrequest
     * @param hresponse
     * @param pageInfo
     * @throws IOException
     * @throws ResponseHeadersNotModifiableException
     */
    private static void writeContent(HttpServletRequest hrequest, HttpServletResponse hresponse,
            EHcachePageInfo pageInfo) throws IOException, ResponseHeadersNotModifiableException {

        byte[] body = pageInfo.getUngzippedBody();
        boolean shouldBodyBeZero = ResponseUtil.shouldBodyBeZero(hrequest, pageInfo.getStatusCode());
        if (shouldBodyBeZero) {
            // For requests or status codes that must not carry a body, a zero-length body is sent
            // and Content-Length is set to 0.
            body = new byte[0];
        }
        // Content-Length is set from the final body length before any bytes are written.
        hresponse.setContentLength(body.length);
        // Check for generic response.
        if (hresponse instanceof GenericResponseWrapper) {
        	((CachedBufferedOutputStream) hresponse.getOutputStream()).writeThrough(body);
        } else {
            hresponse.getOutputStream().write(body);
        }
    }

	
	/**
	 * Adds the template to the cache
	 * 
	 */
	static void addToTemplateCache(final CacheTag tag) {
		BodyContent bodyContent = tag.getBodyContent();
		String body;

		// If this is empty, there's nothing to cache so don't bother.
		if (bodyContent != null && (body = bodyContent.getString()) != null) {
			try {
				GenericCache templateCache = GenericCacheFactory.getCache();
				// Stripping happens before the put, so the cached copy and the printed output
				// match.
				if (tag.getStripWhiteSpace()) {
					body = stripWhiteSpaces(body);
				}

				CacheTO transferObj = new CacheTO(tag, CachingConstants.STR_TEMPLATE, body);

				// Adding to Template
				templateCache.put(transferObj, false);
			} catch (Exception e) {
				// caching failed; the body is still written below
			} finally {
				try {
					// The body is printed from the finally block, so the page keeps its output
					// even when caching throws. If stripping throws, the unstripped body is
					// printed.
					tag.getOut().print(body);
				} catch (IOException ignore) {}
			}
		}
	}
	
    /**
     * Add the object to CFCache. Time span and idle time are given in days;
     * an empty string stands for -1.
     */
    public static void addToObjectCache(Object id, Object value, String key,Object timeSpan, Object idleTime, boolean throwOnError)
    {        
    	long timeSpanLong = 0;
		try {
			if (timeSpan == null)
				throw new CacheExceptions.IllegalArgumentException("timespan",timeSpan);
			// A blank string means -1. null or an unparseable value throws
			// IllegalArgumentException naming "timespan".
			if (timeSpan instanceof String &&  ((String)timeSpan).trim().equals(""))
				timeSpanLong = -1;
			else
				timeSpanLong = (long) (Cast._double(timeSpan) * 24*60*60);
		} catch (Exception e) {
			throw new CacheExceptions.IllegalArgumentException("timespan",timeSpan);
		}
		long idleTimeLong = 0;
		try {
			if (idleTime == null)
				throw new CacheExceptions.IllegalArgumentException("idletime",idleTime);
			if (idleTime instanceof String &&  ((String)idleTime).trim().equals(""))
				idleTimeLong = -1;
			else
				idleTimeLong = (long) (Cast._double(idleTime) * 24*60*60);
		} catch (Exception e) {
			throw new CacheExceptions.IllegalArgumentException("idletime",idleTime);
		}    	
    	addToObjectCacheIntr(id, value, key, timeSpanLong, idleTimeLong,"CACHEPUT function", throwOnError);    	
    }

    /**
	 * Adds the object to the cache
	 * 
	 */
	private static void addToObjectCacheIntr(Object id, Object value, String key,long timeSpan, long idleTime, String name, boolean throwOnError) {
		// The id is normalised first, so equivalent ids map to the same entry.
		id = validateID(id,name);

		FusionContext current = FusionContext.getCurrent();
		GenericCache templateCache = GenericCacheFactory.getCache();

		CacheTO cacheTO = new CacheTO(current.getApplicationName(),
										CachingConstants.STR_OBJECT, 
										id, 
										value,
										timeSpan,
										idleTime,
										key,
										false, null);

		// The key argument becomes the region for the entry.
		templateCache.put(cacheTO, throwOnError);
	}

	public static void addToObjectCache(CacheTag tag) {
		// Tag puts never throw on cache errors.
		addToObjectCacheIntr(tag.getCacheid(), tag.getValue(), tag.getCacheKey(), tag.getTimespanForCache(), tag.getIdleTime(),"CFCACHE tag",false);
	}

	public static Object getFromCache(Object id, String objectType, String funcName,String key, boolean throwErorr) {
		
		id = validateID(id,funcName);
		
		FusionContext current = FusionContext.getCurrent();
		GenericCache objCache = GenericCacheFactory.getCache();
		
		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(current.getApplicationName());
		cacheTO.setObjecttype(objectType);
		cacheTO.setId(id);
		cacheTO.setKey(key);

		return objCache.get(cacheTO, throwErorr);
	}
	
	public static Map getCacheMetadata(Object id, String key) {
		return getCacheMetadata(id,key,"OBJECT");
	}

	public static Map getCacheMetadata(Object id, String key, String objType) {
		
		if(objType!=null) {
			objType = objType.trim().toUpperCase();
			if (!(CachingConstants.STR_OBJECT.equalsIgnoreCase(objType)) && 
					!(CachingConstants.STR_TEMPLATE.equalsIgnoreCase(objType)) && 
							!(CachingConstants.STR_QUERY.equalsIgnoreCase(objType))) {
				
				// An unknown object type is tolerated only when it is blank and a key is given. A
				// null objType skips this check entirely.
				if (!((key!=null) && objType.equals("")))
					CacheExceptions.throwInvalidAttributeException("OBJECTTYPE",objType, "CACHEGETMETADATA function");
			}	
		}
		
		id = validateID(id,"CACHEGETMETADATA function");
		
		FusionContext current = FusionContext.getCurrent();
		GenericCache templateCache = GenericCacheFactory.getCache();

		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(current.getApplicationName());
		cacheTO.setObjecttype(objType);
		cacheTO.setId(id);
		cacheTO.setKey(key);

		return templateCache.getMetadata(cacheTO);
	}
	
	/**
	 * Returns the cache or region as per the arguments
	 * 
	 * @return the underlying cache object
	 */
	public static Object getCacheSession(String objType, boolean isKey) {
		
		GenericCache cache = GenericCacheFactory.getCache();
		
		// With isKey set, objType is a region name and the lookup ignores the application.
		if(isKey) 	// if first argument is a KEY
			return cache.getCache(null,null,objType);
		else 
		{
			if (objType != null) {
				objType = objType.trim().toUpperCase();
				// Unlike getCacheMetadata, QUERY is rejected here. A null type is passed through.
				if (!(CachingConstants.STR_OBJECT
						.equalsIgnoreCase(objType))
						&& !(CachingConstants.STR_TEMPLATE
								.equalsIgnoreCase(objType)))
					CacheExceptions.throwInvalidAttributeException("OBJECTTYPE",
							objType, "CACHEGETSESSION function");
			}
			FusionContext current = FusionContext.getCurrent();
			return cache.getCache(current.getApplicationName(),objType, null);
		}
	}

	/**
	 * Gets the template Cache Metadata
	 *  
	 */
	public static Map getTemplateCacheMetadata(CacheTag tag) {
		FusionContext current = FusionContext.getCurrent();
		GenericCache templateCache = GenericCacheFactory.getCache();

		CacheTO cacheTO = new CacheTO(tag, CachingConstants.STR_TEMPLATE, null);

		return templateCache.getMetadata(cacheTO);
	}

	public static List getAllCacheIds(String type, String key, boolean accurate) {
		FusionContext current = FusionContext.getCurrent();
		GenericCache objCache = GenericCacheFactory.getCache();
		CacheTO cacheTO = new CacheTO();
		cacheTO.setKey(key);
		cacheTO.setAppname(current.getApplicationName());
		cacheTO.setObjecttype(type);
		return objCache.getAllCacheIds(cacheTO, accurate);
	}

	/**
	 * Strips white spaces from a given string: every run of two or more
	 * line breaks or tabs is replaced by a single carriage return.
	 * 
	 * @param body
	 *            text to strip
	 * @return the stripped text
	 */
	public static String stripWhiteSpaces(String body) {
		// Only runs of two or more newlines or tabs collapse, and spaces are untouched. For
		// example, "a\n\n\tb" becomes "a\rb", while "a\nb" stays the same.
		body = StringFunc.REReplace(body, "[\n\r\t]{2,}", "\r", "ALL", true);
		return body;
	}

	/**
	 * Flushes a specific template or object, or all templates, from the cache.
	 *
	 * The syntax supported is: 
	 *		<CFCACHE ... action="FLUSH" ...> 
	 *   	<CFCACHE ... action="FLUSH" expireurl="xyz"> 
	 *   	<CFCACHE ... action="FLUSH" id="xyz">
	 *
	 */
	static void deleteFromCache(CacheTag tag) {
		// expireurl and id are mutually exclusive for FLUSH.
		if (tag.getExpireURL() != null && tag.getCacheid() != null)	{
			CacheExceptions.throwExpireUrlIdDefinedException("FLUSH");
		}

		if (tag.getCacheid() != null) {// object cache
			deleteFromObjectCache(tag.getCacheid(),tag.isThrowOnError(), null, tag.getCacheKey(), true);
		} else { //template cache
			deleteFromTemplateCache(tag);
		}
	}
	
	/**
	 * This method deletes the template from the cache.
	 *  
	 */
	private static void deleteFromTemplateCache(CacheTag tag) {
		CacheTO cacheTO = new CacheTO();
		cacheTO.setAppname(tag.getAppName());
		cacheTO.setObjecttype(CachingConstants.STR_TEMPLATE);
		// The expire URL is the id, and matching is non-exact. Without expireurl the id is null.
		cacheTO.setId(tag.getExpireURL());
		cacheTO.setKey(tag.getCacheKey());
		cacheTO.setExact(false);

		GenericCache templateCache = GenericCacheFactory.getCache();
		templateCache.remove(cacheTO);
	}
	
	public static void deleteFromObjectCache(Object id, boolean throwError, String functionName,
			String key, boolean exact) {

	    GenericCache objCache = GenericCacheFactory.getCache();
	    if (id != null) {
			StringBuilder failedIDs = new StringBuilder();
	        if (id instanceof String) {
	            // A string holds comma-separated ids, each trimmed. For example, "a, b" removes
	            // "a" and "b".
	            String[] ids = ((String) id).split(",");
	            for (int i = 0; i < ids.length; i++) {
					removeStringId(ids[i].trim(),throwError,functionName,key,exact,objCache,failedIDs) ;                
	            }
            	// Failures are collected across all ids and reported once at the end, so earlier
            	// removals still take effect.
            	if (throwError && failedIDs.length() != 0)
	                CacheExceptions.throwNotRemovedIDException(failedIDs.toString());
	        } else if (id instanceof List) {
	            List idList = (List) id;
	            Object temp = null;
	            for (int i = 0; i < idList.size(); i++) {
	                temp = idList.get(i);
	                if (temp instanceof String) {
						removeStringId(((String) temp).trim(),throwError,functionName,key,exact,objCache,failedIDs) ;                
	                } else if (temp instanceof QueryDetails) {
						// List entries that are neither String nor QueryDetails are skipped.
						removeQueryDetailsId(temp,key,exact,objCache,failedIDs);
					}
	            }
            	if (throwError && failedIDs.length() != 0)
	                CacheExceptions.throwNotRemovedIDException(failedIDs.toString());
	        } else if (id instanceof QueryDetails) {
				// failedIDs is null here, so a failed removal of a single QueryDetails id is not
				// reported.
				removeQueryDetailsId(id,key,exact,objCache,null);				
			} else {
				CacheExceptions.throwInvalidAttributeException("ID", id.toString(), functionName);
	        }
	    } else {
			// With no id, every OBJECT entry of the current application is removed.
			CacheTO cacheTO = new CacheTO();
			cacheTO.setAppname(FusionContext.getCurrent().getApplicationName());
			cacheTO.setObjecttype(CachingConstants.STR_OBJECT);
			cacheTO.setId(null);
			cacheTO.setExact(true);
			objCache.remove(cacheTO);
		}
	}

	public static void removeQueryDetailsId(Object id, String key, boolean exact, GenericCache objCache,
			StringBuilder failedIDs) {
		CacheTO cacheTO = new CacheTO();
		cacheTO.setKey(key);
		cacheTO.setAppname(FusionContext.getCurrent().getApplicationName());
		cacheTO.setObjecttype(CachingConstants.STR_QUERY);
		cacheTO.setId(id);
		cacheTO.setExact(exact);
		// failedIDs may be null. In that case a failed removal is silently ignored.
		if (!objCache.remove(cacheTO) && failedIDs != null) {
			failedIDs.append(cacheTO.id);
		}
	}

	public static void removeStringId(String id, boolean throwError,
			String functionName, String key, 
			boolean exact,GenericCache objCache, StringBuilder failedIDs) {
		
		// An empty id is rejected only when throwError is set. Otherwise it is skipped.
		if (id != null && !id.equals("")) {
			
			CacheTO cacheTO = new CacheTO();
			cacheTO.setKey(key);
			cacheTO.setAppname(FusionContext.getCurrent().getApplicationName());
			cacheTO.setObjecttype(CachingConstants.STR_OBJECT);
			cacheTO.setId(id);
			cacheTO.setExact(exact);
			
			if (!objCache.remove(cacheTO)) {
				failedIDs.append(cacheTO.id);
			}
		} else if (throwError)
			CacheExceptions.throwInvalidAttributeException("ID", id.toString(), functionName);
	}

	private static Object validateID(Object id, String functionName) {
		if (id == null) {
			CacheExceptions.throwInvalidAttributeException("ID", null, functionName);
		}
		if (id instanceof String) {
			String temp = (String) id;
			if (temp.trim().equals("")) {
				CacheExceptions.throwInvalidAttributeException("ID", id.toString(), functionName);
			}
			// Trimmed, so " a " and "a" address the same entry.
			return temp.trim();
		}
		if (id instanceof Number) {
			// Numbers are normalised through double, so the Integer 5 and the Double 5.0 yield the
			// same key.
			return Cast._String(((Number) id).doubleValue());
		}
		if (id instanceof Boolean) {
			return Cast._String(((Boolean) id).booleanValue());
		}
		// Ids of other types, such as QueryDetails, are used as given.
		return id;
	}
	
	/**
	 * 
	 * @param String appName
	 * @return
	 */
	public static List getObjectCacheMetadata(String appName) {
		GenericCache templateCache = GenericCacheFactory.getCache();
		
		return templateCache.getObjectCacheMetadata(appName);

	}
	/**
	 * 
	 * @param String appName
	 * @return
	 */
	public static List getTemplateCacheMetadata(String appName) {
		GenericCache templateCache = GenericCacheFactory.getCache();
		
		return templateCache.getTemplateCacheMetadata(appName);
	}
	/**
	 * 
	 * @param prop
	 * @param region
	 */
	public static void setCacheProperties(Map prop,String region) {
		GenericCache templateCache = GenericCacheFactory.getCache();
		templateCache.setCacheProperties(prop,region);
	}
	/**
	 * 
	 * @param region
	 * @return list of cache-properties
	 */
	public static List getCacheProperties(String region) {
		GenericCache templateCache = GenericCacheFactory.getCache();
		return templateCache.getCacheProperties(region);
	}
	
	/**
	 * @return List of server-wide cache-properties
	 * */
	public static List getAllServerCacheMetatdata() {
		GenericCache cache = GenericCacheFactory.getCache();
		return cache.getAllServerCacheMetadata();
	}
	
	/**
	 * 
	 * @return metadata of the cache regions of every application cache
	 */
	public static List getAllApplicationCacheMetadata() {
		ArrayList result = new ArrayList();

		Map appMap = GenericCacheFactory.getCacheManagerMap();
		if (appMap != null) {
			for (Iterator i = appMap.entrySet().iterator(); i.hasNext();) {
				Map.Entry namecache = (Map.Entry) i.next();
				String appName = namecache.getKey().toString();
				GenericCache gecache = (GenericCache) namecache.getValue();
				String[] regions = gecache.getAllCacheNames();
				ArrayList appr = new ArrayList();
				for(String r  : regions){
					// This assumes every application cache is a GenericEhcache. Any other
					// GenericCache fails the cast.
					appr.add(gecache.getAllCacheMetadataForMonitoring(((GenericEhcache)gecache).getCacheManager(),r));
				}
				Struct r = new Struct();
				r.put("APPNAME", appName);
				r.put("CACHEREGIONLIST", appr);
				result.add(r);
			}
		}
		return result;
	}
	
	/**
	 * @param String id
	 * @return boolean
	 * 
	 * checks id's presence in CFCache
	 */
	public static boolean cacheExists(Object id, String region) {
		// A null id returns false without touching the cache.
		if (id != null)
		{
			GenericCache cache = GenericCacheFactory.getCache();
			FusionContext current = FusionContext.getCurrent();				
			CacheTO cacheTO = new CacheTO(current.getApplicationName(),
					CachingConstants.STR_OBJECT, 
					id, 
					null,
					-1,
					-1,
					region,
					false, null);
			// getQuiet is set together with throwOnError=true for a lookup that only tests
			// presence. The -1 timespans do not affect it.
			cacheTO.getQuiet = true;
			Object obj = cache.get(cacheTO, true);
			return (obj != null);
		}
    	return false;
	}
	/**
	 * Purges All Query Cache.
	 * 
	 *           appCachemanagerMap (Map) contains the caches of all applications. 
	 *           If it is not empty, we go through the map by iterator and clear the query 
	 *           cache of each application.
	 *                   
	 *           The server-wide cache holds the SERVER level query cache. It is checked and cleared. 
	 *           
	 * @param cachedQueryMap cached queries to remove as well
	 */
	
	public static void purgeAllQueryCache(Map<Integer,CacheDetails> cachedQueryMap){
		
		/**
		 * Fusion (Application) Level Cache clearing block
		 */
		 
		
		Map<String,GenericCache> appCachemanagerMap = GenericCacheFactory.getCacheManagerMap(); 
		if(appCachemanagerMap!=null)	// going through the Map only if it is not empty 
    	{
			Iterator<Map.Entry<String,GenericCache>> itr = appCachemanagerMap.entrySet().iterator();
			CacheTO queryTO = new CacheTO();
			queryTO.setObjecttype(CachingConstants.STR_QUERY);
			queryTO.setKey(CachingConstants.STR_QUERY);
			GenericCache cache = null;
    		while(itr.hasNext()) // going through the Map by iterator
    		{    			
    			Map.Entry<String,GenericCache> entry = itr.next();
    			cache = entry.getValue();
    			if (cache != null) {    				
    				// Every application's query cache is cleared first. The server-wide cache and
    				// the listed queries follow.
    				clearQueryCache(cache);
    			}	    	    				    			
    		}    		
    	}
		
		/**
		 * Server Wide Cache clearing block
		 */
		
		
    	clearQueryCache(GenericCacheFactory.getServerWideCache());
    	
    	/**
    	 * Also remove the queries listed in the given map from their caches.
    	 */
    	
    	remove(cachedQueryMap);
    	
	}	   
    
    public static void clearCache(String region, String objType){
    	CacheTO cacheTo = new CacheTO();
    	cacheTo.setKey(region);
    	cacheTo.setObjecttype(objType);
		cacheTo.setAppname(FusionContext.getCurrent().getApplicationName());
		// Non-exact match on the region for the current application.
		cacheTo.setExact(false);
    	GenericCacheFactory.getCache().remove(cacheTo);
    }
    
    /**
	 * Clears the query cache of the given cache, if any.
	 */
	private static void clearQueryCache(GenericCache cache) {
		
		if (cache != null) {    				
			cache.clearCache(CachingConstants.STR_QUERY);				
		}
	}
	public static void remove(Map<Integer,CacheDetails> cachedQueryMap) {
		
		if(cachedQueryMap == null)
			return ;
		
		String appName = FusionContext.getCurrent().getApplicationName();
		appName = (appName==null) ? "" : appName;
		CacheTO xObj=null ;
		Map<String,GenericCache> cacheManagerMap = null;
		Iterator<CacheDetails> itr = cachedQueryMap.values().iterator();
		GenericCache cacheMgr =  null;
		while(itr.hasNext()) {
			CacheDetails details = itr.next();

			cacheMgr = null;
			// A query is removed from its own application's cache when that name is non-empty and
			// registered. Otherwise it falls back to the server-wide cache.
			if(details.getApplicationName()!=null && !details.getApplicationName().equals("")){
				cacheManagerMap =GenericCacheFactory.getCacheManagerMap();
				
				if(cacheManagerMap!=null)
					cacheMgr = cacheManagerMap.get(details.getApplicationName());
			}

			if(cacheMgr == null)
				cacheMgr = GenericCacheFactory.getServerWideCache();
			
			// If there is no server-wide cache either, the entry is skipped.
			if(cacheMgr!=null){
				xObj = new CacheTO();
				xObj.setId(details.getCacheId());
				xObj.setKey(details.getCacheRegion());
				xObj.setObjecttype(CachingConstants.STR_QUERY);
				xObj.setAppname(details.getApplicationName());
				cacheMgr.remove(xObj);
			}
		}
	}
}
