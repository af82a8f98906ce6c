package coldfusion.sql;

import coldfusion.monitor.sql.QueryStat;
import coldfusion.runtime.Query;

/** A query result kept in the query cache, with the SQL and data source it came from. */
public class CachedQuery implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final Query result;
    private final String sql;
    private final String datasource;
    private final long createdTime = System.currentTimeMillis();
    private transient QueryStat stats;

    public CachedQuery(Query result, String sql, String datasource) {
        this.result = result;
        this.sql = sql;
        this.datasource = datasource;
    }

    public Query getResult() {
        return result;
    }

    public String getSql() {
        return sql;
    }

    public String getDatasource() {
        return datasource;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /** The server monitor's statistics of the query that filled this entry, or null. */
    public QueryStat getStats() {
        return stats;
    }

    public void setStats(QueryStat stats) {
        this.stats = stats;
    }
}
