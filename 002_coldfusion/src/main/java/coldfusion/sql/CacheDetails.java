package coldfusion.sql;

/** Where a cached query lies in the cache: its application, region and id. */
public class CacheDetails {
    private final String applicationName;
    private final String cacheRegion;
    private final Object cacheId;

    public CacheDetails(String applicationName, String cacheRegion, Object cacheId) {
        this.applicationName = applicationName;
        this.cacheRegion = cacheRegion;
        this.cacheId = cacheId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getCacheRegion() {
        return cacheRegion;
    }

    public Object getCacheId() {
        return cacheId;
    }
}
