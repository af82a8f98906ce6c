/*
 * Builds two maps once, when the class loads: one from upper-case SQL type names to java.sql.Types
 * codes, and one from codes back to names. supportedSqlTypes is public and serves name lookups;
 * getSqlTypeName reads the private reverse map.
 */
package coldfusion.sql.imq;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The column types an in-memory query knows: their names (upper case) and JDBC type codes.
 */
public class rttExpr {
    /** Upper-case type name to its java.sql.Types code (an Integer). */
    public static final Map supportedSqlTypes = new HashMap();
    /**
     * The reverse of supportedSqlTypes, from Integer code to name. The type helper fills both maps
     * in the same call, so they agree on every listed type.
     */
    private static final Map sqlTypeNames = new HashMap();

    static {
        type("BIT", Types.BIT);
        type("BOOLEAN", Types.BOOLEAN);
        type("TINYINT", Types.TINYINT);
        type("SMALLINT", Types.SMALLINT);
        type("INTEGER", Types.INTEGER);
        type("BIGINT", Types.BIGINT);
        type("REAL", Types.REAL);
        type("FLOAT", Types.FLOAT);
        type("DOUBLE", Types.DOUBLE);
        type("NUMERIC", Types.NUMERIC);
        type("DECIMAL", Types.DECIMAL);
        type("CHAR", Types.CHAR);
        type("VARCHAR", Types.VARCHAR);
        type("LONGVARCHAR", Types.LONGVARCHAR);
        type("NCHAR", Types.NCHAR);
        type("NVARCHAR", Types.NVARCHAR);
        type("LONGNVARCHAR", Types.LONGNVARCHAR);
        type("CLOB", Types.CLOB);
        type("DATE", Types.DATE);
        type("TIME", Types.TIME);
        type("TIMESTAMP", Types.TIMESTAMP);
        type("BINARY", Types.BINARY);
        type("VARBINARY", Types.VARBINARY);
        type("LONGVARBINARY", Types.LONGVARBINARY);
        type("BLOB", Types.BLOB);
        // The name OBJECT is stored for JAVA_OBJECT, so getSqlTypeName(Types.JAVA_OBJECT) returns
        // OBJECT rather than the name of the JDBC constant.
        type("OBJECT", Types.JAVA_OBJECT);
        type("NULL", Types.NULL);
    }

    /**
     * Each call records both directions. If a code were registered twice, the reverse map would
     * keep the later name.
     */
    private static void type(String name, int code) {
        supportedSqlTypes.put(name, Integer.valueOf(code));
        sqlTypeNames.put(Integer.valueOf(code), name);
    }

    /** The name of a type code, or "OTHER" for a code outside the list. */
    public static String getSqlTypeName(int sqlType) {
        String name = (String) sqlTypeNames.get(Integer.valueOf(sqlType));
        // A code outside the list, such as Types.ARRAY, comes back as OTHER, which is not a key of
        // supportedSqlTypes.
        return name != null ? name : "OTHER";
    }
}
