package coldfusion.sql;

import coldfusion.util.CaseInsensitiveMap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The table keys of a data source of the server, read through one connection that stays open
 * until close. Each table is read once.
 */
public class DBMetaData {

    private final Connection connection;
    private final DatabaseMetaData metaData;
    private final Map<Object, TableMetaData> tables = new CaseInsensitiveMap<TableMetaData>();

    /** A null user connects with the data source's own user and password. */
    public DBMetaData(String datasource, String username, String password) throws SQLException {
        DataSrcImpl ds = new DataSrcImpl();
        ds.setDatasrc(datasource);
        connection = username == null ? ds.getConnection() : ds.getConnection(username, password);
        metaData = connection.getMetaData();
    }

    /**
     * The keys of the table, or null when the database has no such table. The name is looked up as
     * given, then upper-cased and lower-cased, as databases store unquoted names differently.
     */
    public TableMetaData getTableMetaData(String table, String schema, String catalog) throws SQLException {
        String key = catalog + "." + schema + "." + table;
        if (tables.containsKey(key)) {
            return tables.get(key);
        }
        TableMetaData result = null;
        String[] names = { table, table.toUpperCase(), table.toLowerCase() };
        for (int i = 0; i < names.length && result == null; i++) {
            if (exists(catalog, schema, names[i])) {
                result = read(catalog, schema, names[i]);
            }
        }
        tables.put(key, result);
        return result;
    }

    private boolean exists(String catalog, String schema, String table) throws SQLException {
        try (ResultSet rs = metaData.getTables(catalog, schema, table, null)) {
            return rs.next();
        }
    }

    private TableMetaData read(String catalog, String schema, String table) throws SQLException {
        Set<String> pk = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, table)) {
            while (rs.next()) {
                pk.add(rs.getString("COLUMN_NAME"));
            }
        }
        Map<String, ForeignKeyMetaData> fks = new LinkedHashMap<String, ForeignKeyMetaData>();
        try (ResultSet rs = metaData.getImportedKeys(catalog, schema, table)) {
            while (rs.next()) {
                String fkCol = rs.getString("FKCOLUMN_NAME");
                fks.put(fkCol, new ForeignKeyMetaData(fkCol, rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        }
        return new TableMetaData(table, pk, fks);
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // the connection is gone either way
        }
    }
}
