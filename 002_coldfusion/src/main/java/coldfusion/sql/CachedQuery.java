package coldfusion.sql;

import coldfusion.runtime.Query;

/** A query result kept in the query cache, with the SQL and data source it came from. */
public class CachedQuery implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final Query result;
    private final String sql;
    private final String datasource;
    private final long createdTime = System.currentTimeMillis();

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
}
