/*
 * Builds a one-row cached query, serves it through a DataSourceService proxy, and loads a
 * QueryMonitor against a MonitoringService proxy whose boolean methods all return true. The
 * monitor must size the cache even though no query statistics were ever recorded.
 */
package coldfusion.monitor.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.Query;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CachedQuery;

import java.lang.reflect.Proxy;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The query monitor's view of the query cache. */
class QueryMonitorTest {

    @Test
    void memoryMonitoringSizesACachedQueryWithoutStats() {
        Query result = new Query(1, new String[] { "name" }, new String[] { "VARCHAR" }, new int[] { Types.VARCHAR });
        result.setField(1, 1, "Ann");
        List cached = new ArrayList();
        cached.add(new CachedQuery(result, "select name from people", "ds"));
        // The proxy answers only getCachedQueries; any other method returns null.
        ServiceFactory.setDataSourceService((DataSourceService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { DataSourceService.class }, (p, m, a) -> m.getName().equals("getCachedQueries") ? cached : null));
        // The proxy gives empty settings, true for every boolean switch, and null for the rest.
        MonitoringService ms = (MonitoringService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MonitoringService.class }, (p, m, a) -> m.getName().equals("getMonitorSettingsInternal") ? new HashMap()
                        : m.getReturnType() == boolean.class ? Boolean.TRUE : null);
        QueryMonitor qm = new QueryMonitor();
        // The monitor is registered with QueryStat before load runs.
        QueryStat.setQueryMonitor(qm);
        qm.load(ms, true);
        // A positive SIZE shows the cached query was sized without any stats.
        assertTrue(((Long) qm.getQueryCacheStats().get("SIZE")) > 0);
        assertEquals(1, qm.getCachedQueries().size());
    }
}
