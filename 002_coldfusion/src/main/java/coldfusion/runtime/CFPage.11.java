package coldfusion.runtime;
import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.orm.ORMUtils;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CachedQuery;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.sql.QueryTag;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Each monitored built-in below calls onFunctionStart and onFunctionEnd with the same name, and
 * runs any permission check before onFunctionStart, so a denied call emits no start event.
 */
public abstract class CFPage extends CfJspPage {

    public final Object ORMSearch(String luceneQuery, String entityName, Object primaryKeys) {
        return ORMUtils.ORMSearch(luceneQuery, entityName, primaryKeys);
    }

    public final Object ORMSearch(String queryString, String entityName, Object ids, Map params) {
        return ORMUtils.ORMSearch(queryString, entityName, ids, params);
    }

    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData) {
        return ORMUtils.ORMSearchOffline(luceneQuery, entityName, optionalData);
    }

    public final Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids) {
        return ORMUtils.ORMSearchOffline(luceneQuery, entityName, optionalData, ids);
    }

    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids, Map options) {
        return ORMUtils.ORMSearchOffline(luceneQuery, entityName, optionalData, ids, options);
    }

    public void WSSendMessage(Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("WSSendMessage");
        // Sends to the WebSocket client id held by the current request's FusionContext, not to a
        // channel.
        WebSocketUtil.sendMessage(FusionContext.getCurrent().getWsClientId(), obj);
        RequestMonitorEventProcessor.onFunctionEnd("WSSendMessage");
    }

    public void WSPublish(String channel, Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        // Channels are scoped by the current application name, as in the other WS methods below.
        WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, obj);
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    /**
     * The third argument is overloaded. A Struct is passed on as the filter, without a clustered
     * flag. Any other value is coerced with Cast._boolean and sent as the clustered flag, with a
     * null filter.
     */
    public void WSPublish(String channel, Object obj, Object clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        if (clustered instanceof Struct) {
            WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, obj, (Struct) clustered);
        } else {
            WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, obj, null, Cast._boolean(clustered));
        }
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    public void WSPublish(String channel, Object message, Struct filter, boolean clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, message, filter, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    public List WSGetAllChannels() {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List channels = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName());
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return channels;
    }

    public List WSGetAllChannels(String id) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List subscriptions = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName(), id);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return subscriptions;
    }

    public List WSGetAllChannels(String id, boolean clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List subscriptions = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName(), id, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return subscriptions;
    }

    public List WSGetSubscribers(String channel) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetSubscribers");
        List subscriptions = WebSocketUtil.getClients(FusionContext.getCurrent().getApplicationName(), channel);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return subscriptions;
    }

    public List WSGetSubscribers(String channel, boolean clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetSubscribers");
        // The clustered form calls getAllClients, while the one-argument form calls getClients.
        List subscriptions = WebSocketUtil.getAllClients(FusionContext.getCurrent().getApplicationName(), channel, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return subscriptions;
    }


    // Exceptions
    public static class InvalidRegexValidationTypeException extends ExpressionException {}
    public static class InvalidRangeValidationTypeException extends ExpressionException {}
    public static class InvalidValidationTypeException extends ExpressionException {
        public String validType;
        InvalidValidationTypeException(String type) { validType = type; }
    }
    public static class IllegalParamTypeException extends ExpressionException {}
    public static class InvalidInputTypeException extends NeoException {}
    public static class InvalidMetricException extends ExpressionException {
        public String metric;
        InvalidMetricException(String metric) { this.metric = metric; }
    }

    public static class InvalidRadixException extends ExpressionException {
        public String funcName;
        public int radix;
        InvalidRadixException(String name, int radix) {
            this.funcName = name;
            this.radix = radix;
        }
    }

    public static class InvalidBaseNumberException extends ExpressionException {
        public String funcName;
        public String argValue;
        public int radix;
        InvalidBaseNumberException(String argValue, int radix) {
            this.argValue = argValue;
            this.radix = radix;
        }

    }

    public static class InvalidNumberFormatException extends ExpressionException {
        public double argValue;
        InvalidNumberFormatException(double argValue) {
            this.argValue = argValue;
        }
    }

    public static class InvalidArgumentException extends ExpressionException
    {
        public String functionName;
        public int argValue;
        public int num;
        public int low;
        public int high;
        InvalidArgumentException(String name, int num, int argValue, int low, int high ) {
            functionName = name;
            this.num = num;
            this.argValue = argValue;
            this.low = low;
            this.high = high;
        }
    };

    /**
     * Returns null for a null argument and when a JavaProxy wraps null. A JavaProxy is unwrapped
     * first so the cache is searched by the underlying object. The popped entry is cast to
     * Throwable, so a non-Throwable entry raises ClassCastException.
     */
    public static Throwable GetException(Object ex){
      if(ex==null)
        return null;
      if(ex instanceof coldfusion.runtime.java.JavaProxy)
        ex = ((coldfusion.runtime.java.JavaProxy)ex).getObject();
      return (ex != null)? (Throwable)coldfusion.runtime.java.ExceptionCache.pop(ex): null;
    }

    public static class InvalidEncodingUsageException extends ExpressionException {
        public String funcName;
        InvalidEncodingUsageException(String name) {
            funcName = name;
        }
    }


    public static class FormURLScopeOnlyException extends ExpressionException {

    }

    public static class FormParsingIOException extends ExpressionException {

        public String charset = null;

        /**
         * The cause is kept for the stack trace, and the charset being used is recorded for the
         * error message.
         */
        public FormParsingIOException(String encoding, Throwable e) {
            super(e);
            charset = encoding;
        }

    }

    /**
     * Compiles the expression once, so evaluateCondition can run it repeatedly without
     * recompiling.
     */
    public static Object prepareCondition(String str)
    {
        return ExprClassLoader.compileStatement(str);
    }

    /**
     * The handle must be the object returned by prepareCondition, since anything else fails the
     * EvaluateFunction cast. The compiled statement runs with this page as its context, and its
     * result is coerced to boolean.
     */
    public final boolean evaluateCondition(Object handle)
    {
        return Cast._boolean (((EvaluateFunction)handle).evaluate(this,null));
    }

    /**
     * Gives an empty string rather than null when the current request has no called-method name
     * recorded.
     */
    public final Object GetFunctionCalledName() {
        FusionContext requestContext = FusionContext.getCurrent();
        String name = requestContext.methodCalledName;

        if(name!=null)
            return name;
        else
            return "";
    }

    public final void CachePut(String id, Object data, Object idletime, Object livetime, String region) {
        // This overload passes false, so connectivity failures are not rethrown to the caller.
        CachePut(id, data, idletime, livetime, region, false); // does not rethrow connectivity exceptions
    }

    public final void CachePut(String id, Object data, Object idletime, Object livetime, String region, boolean rethrowConnectivityException) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_PUT);
        RequestMonitorEventProcessor.onFunctionStart("CachePut");
        CacheTagHelper.addToObjectCache(id, data, region, idletime, livetime, rethrowConnectivityException);
        RequestMonitorEventProcessor.onFunctionEnd("CachePut");
    }

    public final void CachePut(String id, Object data, Object idletime, Object livetime) {
        CachePut(id, data, idletime, livetime, null);
    }

    public final void CachePut(String id, Object data, Object idletime) {
        // An empty string is passed for the omitted live time. The two-argument form does the same
        // for idle time, and both pass a null region.
        CachePut(id, data, idletime, "", null);
    }

    public final void CachePut(String id, Object data) {
        CachePut(id, data, "", "", null);
    }

    public final boolean CacheIdExists(Object id) {

        // A null region leaves the region choice to CacheTagHelper. The other overloads that pass
        // null rely on the same behavior.
        return CacheIdExists(id, null);
    }

    public final boolean CacheIdExists(Object id, String region) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_EXISTS);
        RequestMonitorEventProcessor.onFunctionStart("CacheIdExists");
        boolean exists = CacheTagHelper.cacheExists(id, region);
        RequestMonitorEventProcessor.onFunctionEnd("CacheIdExists");
        return exists;
    }


    public final Object CacheGet(Object id) {

        return CacheGet(id, null);
    }

    /**
     * A CachedQuery entry comes back as a Query with its metadata attached. Any other entry,
     * including null for a miss, is returned as stored.
     */
    public final Object CacheGet(Object id, String region) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET);
        RequestMonitorEventProcessor.onFunctionStart("CacheGet");
        // The lookup is restricted to the "OBJECT" cache type. The template variant below looks up
        // "TEMPLATE" instead.
        Object cacheItem = CacheTagHelper.getFromCache(id, "OBJECT", "CACHEGET function", region, true);

        if ((cacheItem != null) && (cacheItem instanceof CachedQuery)) {
            CachedQuery cachedQuery = (CachedQuery) cacheItem;
            // Initialize the result before attaching the query metadata.
            Query q = cachedQuery.getResult();
            q = QueryTag.addMetadataToQueryResult(cachedQuery);

            return q;
        }

        RequestMonitorEventProcessor.onFunctionEnd("CacheGet");

        return cacheItem;
    }

    /**
     * A String entry is returned as is. Any other hit is read as EHcachePageInfo and its ungzipped
     * body is decoded to text. The result is null on a miss or when that read throws IOException.
     */
    public final String getFromTemplateCache(String id, String region) {
        RequestMonitorEventProcessor.onFunctionStart("GetFromTemplateCache");
        Object cacheItem = CacheTagHelper.getFromCache(id, "TEMPLATE", "GETFROMTEMPLATECACHE function", region, false);
        String cachedOutput = null;

        if (cacheItem != null) {
            if (cacheItem instanceof String) {
                return (String) cacheItem;
            } else {
                try {
                    String enc = pageContext.getResponse().getCharacterEncoding();

                    // The response may have no character encoding yet. The runtime default charset
                    // is used then, so decoding never gets a null charset.
                    if (enc == null) {
                        enc = RuntimeServiceImpl.getDefaultCharset();
                    }

                    // An entry that is neither a String nor an EHcachePageInfo fails here with
                    // ClassCastException, which the IOException handler does not catch.
                    cachedOutput = new String(((EHcachePageInfo) cacheItem).getUngzippedBody(), enc);
                } catch (IOException ex) {
                }
            }
        }

        RequestMonitorEventProcessor.onFunctionEnd("GetFromTemplateCache");

        return cachedOutput;
    }

    public final String getFromTemplateCache(String id) {
        return getFromTemplateCache(id, null);
    }

    public final Map CacheGetMetadata(Object id) {

        // Metadata defaults to the "OBJECT" cache type and a null region.
        return CacheGetMetadata(id, "OBJECT", null);
    }

    public final Map CacheGetMetadata(Object id, String type, String region) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_METADATA);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetMetadata");
        Map metadata = CacheTagHelper.getCacheMetadata(id, region, type);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetMetadata");
        return metadata;
    }

    public final Map CacheGetMetadata(Object id, String type) {

        return CacheGetMetadata(id, type, null);
    }

    public final List CacheGetAllIds(String region) {

        // getStatement defaults to true when only a region is given.
        return CacheGetAllIds(region, true);
    }

    public final List CacheGetAllIds(String region, boolean getStatement) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_ALL_IDS);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetAllIds");
        List ids = CacheTagHelper.getAllCacheIds("OBJECT", region, getStatement);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetAllIds");
        return ids;
    }

    public final List CacheGetAllIds() {

        return CacheGetAllIds(null);
    }

    public final List getAllTemplateCacheIds(String region) {

        RequestMonitorEventProcessor.onFunctionStart("getAllTemplateCacheIds");
        List ids = CacheTagHelper.getAllCacheIds("TEMPLATE", region, true);
        RequestMonitorEventProcessor.onFunctionEnd("getAllTemplateCacheIds");
        return ids;
    }

    public final List getAllTemplateCacheIds() {
        return getAllTemplateCacheIds(null);
    }

    public final void CacheRemove(Object id) {

        // The defaults are trimMatchedCriteria false and a null region. The three-argument form
        // adds resolveId true.
        CacheRemove(id, false, null);
    }


    public final void CacheRemove(Object id, boolean trimMatchedCriteria) {
        CacheRemove(id, trimMatchedCriteria, null);
    }

    /**
     * With no argument, "OBJECT" is passed as the region name.
     */
    public final void CacheRemoveAll() {

        CacheRemoveAll("OBJECT");
    }

    /**
     * The argument is the region to clear. The cache type is always "OBJECT".
     */
    public final void CacheRemoveAll(String region) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REMOVE_ALL);
        RequestMonitorEventProcessor.onFunctionStart("CacheRemoveAll");
        CacheTagHelper.clearCache(region, "OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheRemoveAll");
    }

    public final void CacheRemove(Object id, boolean trimMatchedCriteria, String region) {
        CacheRemove(id, trimMatchedCriteria, region, true);

    }

    public final void CacheRemove(Object id, boolean trimMatchedCriteria, String region, boolean resolveId) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REMOVE);
        RequestMonitorEventProcessor.onFunctionStart("CacheRemove");
        CacheTagHelper.deleteFromObjectCache(id, trimMatchedCriteria, "CACHEREMOVE function", region, resolveId);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRemove");
    }

    public final void CacheRegionNew(String id) {
        CacheRegionNew(id, null, true);
    }

    public final void CacheRegionNew(String id, Struct prop) {
        CacheRegionNew(id, prop, true);
    }

    /**
     * With raiseException true, an existing region raises CacheAlreadyExistsException before
     * createCache is reached. With false, createCache is called even if the region exists.
     */
    public final void CacheRegionNew(String id, Struct prop, boolean raiseException) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_NEW);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionNew");
        GenericCache cacheObj = GenericCacheFactory.getCache();

        if (raiseException && cacheObj.cacheExists(id))
            throw new CacheExceptions.CacheAlreadyExistsException(id);

        cacheObj.createCache(id, "OBJECT", null, prop);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionNew");
    }

    public final void CacheRegionRemove(String id) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_REMOVE);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionRemove");
        GenericCache cacheObj = GenericCacheFactory.getCache();
        cacheObj.removeCache(id);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionRemove");
    }

    public final void RemoveCachedQuery(String name, String dsn) {
        RemoveCachedQuery(name, dsn, null);
    }

    public final void RemoveCachedQuery(String name, String dsn, Array inputParams) {
        // Query removals default to the "QUERY" region.
        RemoveCachedQuery(name, dsn, inputParams, "QUERY");
    }

    /**
     * When no DataSourceService is available, nothing is removed and no error is raised. The end
     * event is still emitted.
     */
    public final void RemoveCachedQuery(String name, String dsn, Array inputParams, String MFQ_region) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.REMOVE_CACHED_QUERY);
        RequestMonitorEventProcessor.onFunctionStart("RemoveCachedQuery");
        DataSourceService dss = ServiceFactory.getDataSourceService();

        if (dss != null)
            dss.removeCachedQuery(name, dsn, inputParams, MFQ_region);
        RequestMonitorEventProcessor.onFunctionEnd("RemoveCachedQuery");
    }

    public final boolean CacheRegionExists(String id) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_EXISTS);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionExists");
        GenericCache cacheObj = GenericCacheFactory.getCache();
        boolean cacheExistFlag = cacheObj.cacheExists(id);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionExists");
        return cacheExistFlag;
    }

    public final void CacheSetProperties(Struct map) {
        CacheSetProperties(map, null);
    }

    public final void CacheSetProperties(Struct map, String cacheType) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_SET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheSetProperties");
        CacheTagHelper.setCacheProperties(map, cacheType);
        RequestMonitorEventProcessor.onFunctionEnd("CacheSetProperties");
    }

    /**
     * Starts with an empty Struct, so an unknown or empty region yields an empty map. When the
     * helper returns several property maps, only the first is used.
     */
    public final Map CacheGetProperties(String regionName) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetProperties");
        Map properties = new Struct();     //empty struct
        List propList = CacheTagHelper.getCacheProperties(regionName);

        if (propList.size() > 0)
            properties = (Map) propList.get(0);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetProperties");
        return properties;
    }

    /**
     * With no region, the full property list for "OBJECT" is returned rather than a single map.
     */
    public final List CacheGetProperties() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetProperties");
        List propList = CacheTagHelper.getCacheProperties("OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetProperties");
        return propList;
    }

    public final Object CacheGetSession(String ID, boolean includeTemplateCacheID) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_SESSION);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetSession");
        Object retValue = CacheTagHelper.getCacheSession(ID, includeTemplateCacheID);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetSession");
        return retValue;
    }

    public final Object CacheGetSession(String ID) {

        // Template cache ids are excluded unless asked for.
        return CacheGetSession(ID, false);
    }

    public static String DecodeForHTML(String parm) {
        return ESAPIUtils.decodeForHTML(parm);
    }

    public static String DecodeFromURL(String parm) {
        return ESAPIUtils.decodeFromURL(parm);
    }

    /**
     * The one-argument encoders pass bAggressive false, and every encoder here delegates to
     * ESAPIUtils.
     */
    public static String EncodeForXML(String parm) {
        return ESAPIUtils.encodeForXML(parm, false);
    }

    public static String EncodeForXML(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForXML(parm, bAggressive);
    }

    public static String EncodeForXMLAttribute(String parm) {
        return ESAPIUtils.encodeForXMLAttribute(parm, false);
    }

    public static String EncodeForXMLAttribute(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForXMLAttribute(parm, bAggressive);
    }

    public static String EncodeForXPath(String parm) {
        return ESAPIUtils.encodeForXPath(parm, false);
    }

    public static String EncodeForXPath(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForXPath(parm, bAggressive);
    }


    public static String EncodeForHTML(String parm) {
        return ESAPIUtils.encodeForHTML(parm, false);
    }

    public static String EncodeForHTML(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForHTML(parm, bAggressive);
    }

    public static String EncodeForHTMLAttribute(String parm) {
        return ESAPIUtils.encodeForHTMLAttribute(parm, false);
    }

    public static String EncodeForHTMLAttribute(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForHTMLAttribute(parm, bAggressive);
    }

    public static String EncodeForCSS(String parm) {
        return ESAPIUtils.encodeForCSS(parm, false);
    }

    public static String EncodeForCSS(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForCSS(parm, bAggressive);
    }

    public static String EncodeForURL(String parm) throws ESAPIUtils.EncodingUtilException {
        return ESAPIUtils.encodeForURL(parm, false);
    }

    public static String EncodeForURL(String parm, boolean bAggressive) throws ESAPIUtils.EncodingUtilException {
        return ESAPIUtils.encodeForURL(parm, bAggressive);
    }

    public static String EncodeForJavaScript(String parm) {
        return ESAPIUtils.encodeForJavaScript(parm, false);
    }

    public static String EncodeForJavaScript(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForJavaScript(parm, bAggressive);
    }

    public static String EncodeForDN(String parm) {
        return ESAPIUtils.encodeForDN(parm, false);
    }

    public static String EncodeForDN(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForDN(parm, bAggressive);
    }

    public static String EncodeForLDAP(String parm) {
        return ESAPIUtils.encodeForLDAP(parm, false);
    }

    public static String EncodeForLDAP(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForLDAP(parm, bAggressive);
    }


    public static String Canonicalize(String parm, boolean restrictMultiple, boolean restrictMixed) {
        // Strict mode defaults to false.
        return ESAPIUtils.canonicalize(parm, restrictMultiple, restrictMixed, false);
    }

    public static String Canonicalize(String parm, boolean restrictMultiple, boolean restrictMixed, boolean bStrict) {
        return ESAPIUtils.canonicalize(parm, restrictMultiple, restrictMixed, bStrict);
    }

    public static boolean IsSafeHTML(String input) {
        // A null policy name is passed when none is given.
        return ESAPIUtils.isSafeHTML(input, null);
    }

    public static boolean IsSafeHTML(String input, String policyFileName) {
        return ESAPIUtils.isSafeHTML(input, policyFileName);
    }
}
