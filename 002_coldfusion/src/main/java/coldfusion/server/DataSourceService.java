/*
 * Contract for looking up configured data sources and managing the cache of query results.
 */
package coldfusion.server;

import java.util.List;

/**
 * The server's data sources and its cache of query results.
 */
public interface DataSourceService extends Service {
    boolean datasourceExists(String name);

    /**
     * Raw list; this interface does not fix its element type.
     */
    List getCachedQueries();

    /** Drops the cached results of the named query (of the data source, when given) from the query cache. */
    void removeCachedQuery(String name, String dsn, coldfusion.runtime.Array inputParams, String region);

    /** The settings of a data source (url, class, username, password…), or null when there is none. */
    java.util.Map getDatasource(String name);

    /** The data sources by name. */
    java.util.Map getDatasources();
}
