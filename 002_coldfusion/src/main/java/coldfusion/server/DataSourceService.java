package coldfusion.server;

import java.util.List;

/**
 * The server's data sources and its cache of query results.
 */
public interface DataSourceService extends Service {
    boolean datasourceExists(String name);

    List getCachedQueries();
}
