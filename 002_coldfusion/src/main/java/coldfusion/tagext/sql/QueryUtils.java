/*
 * Turns SQL plus parameters into a JDBC prepared statement and a Query. executeQuery resolves the
 * data source, and bind rewrites every placeholder to ? while collecting values and JDBC types
 * into two parallel lists. run then prepares, binds and executes the statement, and toQuery
 * converts a result set. run takes its connection from the thread's TransactionTag when one is
 * active; otherwise it opens and closes its own through openConnection, which TransactionTag also
 * uses.
 */
package coldfusion.tagext.sql;

import coldfusion.debug.Debugger;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Query;
import coldfusion.runtime.Struct;
import coldfusion.server.MetricsService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DataSrcImpl;
import coldfusion.sql.Parameter;
import coldfusion.sql.imq.rttExpr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * QueryExecute and cfquery: runs SQL against a data source with its values as parameters. params
 * is an array for "?" places or a struct for ":name" places; each value is plain or a struct of
 * value, cfsqltype, null, list and separator. options: datasource (else the application's),
 * username, password, maxrows, timeout, result (a variable that gets the metadata).
 */
public class QueryUtils {

    public static Object executeQuery(String sql) {
        return executeQuery(sql, null, null);
    }

    public static Object executeQuery(String sql, Object params) {
        return executeQuery(sql, params, null);
    }

    public static Object executeQuery(String sql, Object params, Map options) {
        Struct opts = new Struct();
        if (options != null)
            opts.putAll(options);
        String datasource = (String) opts.get("datasource");
        // Without a datasource option, the application settings are read; either the settings
        // object or its map may be absent.
        if (datasource == null) {
            Map app = FusionContext.getApplicationSettings() == null ? null
                    : FusionContext.getApplicationSettings().getSettingsMap();
            datasource = app == null ? null : (String) app.get("datasource");
        }
        // An empty name counts as missing and fails here, before any SQL is bound.
        if (datasource == null || datasource.length() == 0)
            throw new NoDatasourceException();
        List values = new ArrayList();
        List<Integer> types = new ArrayList<Integer>();
        // values and types grow in step, one entry per ? in statement, so index i of each belongs
        // to the i-th placeholder.
        String statement = bind(sql, params, values, types);
        // A maxrows of -1 and a timeout of 0 mean the option was absent; run skips setMaxRows and
        // setQueryTimeout for those values.
        Query q = run(datasource, (String) opts.get("username"), (String) opts.get("password"), statement, values,
                types, opts.get("maxrows") == null ? -1 : Cast._int(opts.get("maxrows")),
                opts.get("timeout") == null ? 0 : Cast._int(opts.get("timeout")));
        // The result variable is set only when a page context exists; otherwise the metadata is
        // reachable only through the returned query.
        if (opts.get("result") != null) {
            FusionContext fc = FusionContext.getCurrent();
            if (fc != null && fc.pageContext != null)
                fc.pageContext.setAttribute((String) opts.get("result"), q.getMetadata());
        }
        return q;
    }

    /** A connection to the data source, outside of any transaction. */
    static Connection openConnection(String datasource, String username, String password) throws SQLException {
        DataSrcImpl ds = new DataSrcImpl();
        ds.setDatasrc(datasource);
        ds.validate();
        return username != null ? ds.getConnection(username, password) : ds.getConnection();
    }

    /** Runs the statement: in the current transaction's connection, else in one of its own. */
    static Query run(String datasource, String username, String password, String sql, List values,
            List<Integer> types, int maxrows, int timeout) {
        // Timing starts before the connection is obtained, so EXECUTIONTIME includes the time
        // spent connecting.
        long start = System.currentTimeMillis();
        TransactionTag tx = TransactionTag.getCurrent();
        Connection c = null;
        try {
            // A transaction's connection stays open after this call; the finally block closes only
            // a connection opened here.
            c = tx != null ? tx.getConnection(datasource, username, password) : openConnection(datasource, username, password);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                // JDBC placeholders are 1-based, hence i + 1.
                for (int i = 0; i < values.size(); i++) {
                    int type = types.get(i).intValue();
                    // A null value with no declared type is bound as a VARCHAR null rather than
                    // OTHER. An untyped value goes to setObject and the driver picks its type. A
                    // typed value is first converted by Parameter.getMappingValue.
                    if (values.get(i) == null)
                        ps.setNull(i + 1, type == Types.OTHER ? Types.VARCHAR : type);
                    else if (type == Types.OTHER)
                        ps.setObject(i + 1, values.get(i));
                    else
                        ps.setObject(i + 1, Parameter.getMappingValue(values.get(i), type), type);
                }
                // A maxrows of 0 still reaches setMaxRows, where JDBC reads zero as no limit; only
                // negative values skip the call.
                if (maxrows >= 0)
                    ps.setMaxRows(maxrows);
                if (timeout > 0)
                    ps.setQueryTimeout(timeout);
                Query q;
                // execute returns true for a result set. Otherwise the statement was an update,
                // and the query is empty with RECORDCOUNT holding the update count, for example 3
                // for an UPDATE touching three rows.
                if (ps.execute()) {
                    try (ResultSet rs = ps.getResultSet()) {
                        q = toQuery(rs);
                    }
                } else {
                    q = new Query(0, new String[0], new String[0], new int[0]);
                    q.getMetadata().put("RECORDCOUNT", Double.valueOf(ps.getUpdateCount()));
                }
                q.getMetadata().put("SQL", sql);
                // SQLPARAMETERS lists the bound values in placeholder order, and a list parameter
                // shows up as its separate items.
                Array parameters = new Array(1);
                parameters.addAll(values);
                q.getMetadata().put("SQLPARAMETERS", parameters);
                q.getMetadata().put("EXECUTIONTIME", Double.valueOf(System.currentTimeMillis() - start));
                q.getMetadata().put("CACHED", Boolean.FALSE);
                // Metrics and debugging need server services; when those are unavailable, the
                // query is still returned without them.
                try {
                    long end = System.currentTimeMillis();
                    ServiceFactory.getMetricsService().updateMetric(MetricsService.METRIC_DB_HITS, (int) (end - start));
                    Debugger debugger = ServiceFactory.getDebuggingService().getDebugger();
                    if (debugger != null)
                        debugger.sql(sql, "", datasource, q, null, q.getRowCount(), start, end, false, new Vector(values));
                } catch (ServiceFactory.ServiceNotAvailableException e) {
                    // no server around the query
                }
                return q;
            }
        } catch (SQLException e) {
            // Every SQLException, whether from connecting, binding or executing, is rethrown as a
            // DatabaseException naming the data source.
            throw new DatabaseException(datasource, e);
        } finally {
            if (tx == null && c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    // closing failed; the connection is dropped
                }
            }
        }
    }

    /**
     * Rows are read into a list first because the Query constructor needs the row count up front.
     * Fields are then copied using 1-based row and column indexes.
     */
    private static Query toQuery(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        String[] typeNames = new String[n];
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            // The column label is used, so an alias such as SELECT id AS userId names the column
            // userId.
            names[i] = md.getColumnLabel(i + 1);
            types[i] = md.getColumnType(i + 1);
            typeNames[i] = md.getColumnTypeName(i + 1);
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++)
                row[i] = rs.getObject(i + 1);
            rows.add(row);
        }
        Query q = new Query(rows.size(), names, typeNames, types);
        for (int r = 0; r < rows.size(); r++)
            for (int i = 0; i < n; i++)
                q.setField(r + 1, i + 1, rows.get(r)[i]);
        q.getMetadata().put("RECORDCOUNT", Double.valueOf(rows.size()));
        // COLUMNLIST joins the labels in result order, for example ID,NAME for two columns.
        q.getMetadata().put("COLUMNLIST", String.join(",", names));
        return q;
    }

    /**
     * The SQL with "?" for each value, the values and their JDBC types added to the lists. A
     * struct of params fills ":name" places; places inside quoted text are left alone.
     */
    static String bind(String sql, Object params, List values, List<Integer> types) {
        // Only one style is active per call. A List or Object array fills ? places in order, and a
        // Map fills :name places. With anything else, every character is copied unchanged.
        StringBuilder out = new StringBuilder();
        List positional = params instanceof List ? (List) params
                : params != null && params.getClass().isArray() ? java.util.Arrays.asList((Object[]) params) : null;
        Map named = params instanceof Map ? (Map) params : null;
        int next = 0;
        // quote holds the open quote character and is 0 outside quoted text. A doubled quote, as
        // in 'it''s', closes and at once reopens, so the text stays quoted and a ? inside it is
        // never bound.
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                out.append(ch);
                if (ch == quote)
                    quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
                out.append(ch);
            } else if (ch == '?' && positional != null) {
                // Too few positional values fails with the 1-based place number; for example, a
                // third ? with only two values reports 3.
                if (next >= positional.size())
                    throw new ParameterMismatchException(String.valueOf(next + 1));
                add(positional.get(next++), out, values, types);
            } else if (ch == ':' && named != null && i + 1 < sql.length()
                    && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
                // A name runs from the character after the colon through its last identifier
                // character, so in WHERE id = :id AND x the name is id.
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
                    end++;
                String name = sql.substring(i + 1, end);
                // containsKey is used so that a name mapped to null still binds, as a null value.
                if (!named.containsKey(name))
                    throw new ParameterMismatchException(name);
                add(named.get(name), out, values, types);
                // i moves to the name's last character so that the loop's increment resumes right
                // after it.
                i = end - 1;
            } else
                out.append(ch);
        }
        return out.toString();
    }

    /**
     * Appends the placeholder text for one parameter and records its values and types. A plain
     * value gives one ? typed Types.OTHER; a struct may set its type, its null flag and list
     * splitting.
     */
    private static void add(Object param, StringBuilder out, List values, List<Integer> types) {
        Object value = param;
        int type = Types.OTHER;
        boolean isNull = false, list = false;
        String separator = ",";
        if (param instanceof Map) {
            Map p = new Struct();
            p.putAll((Map) param);
            value = p.get("value");
            if (p.get("cfsqltype") != null) {
                // The type is trimmed, upper-cased and stripped of a leading CF_SQL_, so
                // cf_sql_integer and INTEGER both look up INTEGER in rttExpr.supportedSqlTypes. An
                // unknown name fails with its stripped form.
                String t = ((String) p.get("cfsqltype")).trim().toUpperCase();
                if (t.startsWith("CF_SQL_"))
                    t = t.substring(7);
                Integer code = (Integer) rttExpr.supportedSqlTypes.get(t);
                if (code == null)
                    throw new ParameterMismatchException(t);
                type = code.intValue();
            }
            isNull = p.get("null") != null && Cast._boolean(p.get("null"));
            list = p.get("list") != null && Cast._boolean(p.get("list"));
            if (p.get("separator") != null)
                separator = (String) p.get("separator");
        }
        // A null flag wins over list and binds a single null.
        if (list && !isNull) {
            // A list value may already be a List. Otherwise its string is split on the literal
            // separator, quoted so that a separator like | is not read as a regex. With separator
            // , the value "1, 2,3" gives ?,?,? and the trimmed values 1, 2 and 3, all sharing one
            // type.
            List items = value instanceof List ? (List) value
                    : java.util.Arrays.asList(Cast._String(value).split(java.util.regex.Pattern.quote(separator)));
            for (int i = 0; i < items.size(); i++) {
                out.append(i == 0 ? "?" : ",?");
                values.add(items.get(i) instanceof String ? ((String) items.get(i)).trim() : items.get(i));
                types.add(Integer.valueOf(type));
            }
            return;
        }
        out.append('?');
        // With null set, the value is discarded, so run binds it through setNull.
        values.add(isNull ? null : value);
        types.add(Integer.valueOf(type));
    }

    /** Neither the options nor the application name a data source. */
    public static class NoDatasourceException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /** A place in the SQL that the parameters don't fill, or a parameter of unknown type. */
    public static class ParameterMismatchException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * Holds the missing name, the 1-based place number, or the unknown type name.
         */
        public String parameter;

        public ParameterMismatchException(String parameter) {
            this.parameter = parameter;
        }
    }

    /** The data source refused the statement. */
    public static class DatabaseException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String datasource;

        public DatabaseException(String datasource, Throwable cause) {
            super(cause);
            this.datasource = datasource;
        }

        public String getType() {
            return "Database";
        }
    }
}
