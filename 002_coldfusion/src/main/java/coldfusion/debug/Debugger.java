/*
 * Request processing reports each event through this interface as it happens. Most events carry an
 * in and an out time, and a Throwable argument carries the failure when there was one. getData
 * returns whatever the implementation has gathered, in a form of its own choosing.
 */
package coldfusion.debug;

import coldfusion.sql.Table;
import coldfusion.tagext.net.HttpTag;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Collects the debugging events of a request: templates, queries, exceptions, traces, timings.
 */
public interface Debugger {
    void template(String page, long in, long out);

    void template(String page, Throwable t, long in, long out);

    void executionTime(long in, long out);

    void exception(Throwable t);

    void unexpected(Throwable t);

    void sql(String sql, String name, Object datasource, Throwable t, long in, long out);

    void sql(String sql, String name, Object datasource, Table rs, Throwable t, int rows, long in, long out, boolean cache, Vector params);

    void http(String url, HttpTag.HttpTagResponse res, Throwable t, long in, long out);

    void ormSql(String sql, Throwable t);

    void cfoql(String sql, String datasource, List recs, Throwable t, long in, long out);

    void storedproc(String fqn, Object dsn, Vector result, Vector parameters, Throwable t, long in, long out);

    void trace(String priority, String category, String var, String text);

    void trace(String priority, String category, String var, String text, Date timestamp, long duration);

    void userDefined(Map data);

    /**
     * CFMLDebugger casts its superclass's result to a Vector of event Maps before building a query
     * from it, so an implementation feeding it must return that shape.
     */
    Object getData();
}
