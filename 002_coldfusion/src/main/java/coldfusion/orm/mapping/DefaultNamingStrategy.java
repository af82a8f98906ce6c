package coldfusion.orm.mapping;

/**
 * An implementation of the NamingStrategy interface that returns passed in
 * string with no modifications. For example, by default "TEST_TABLE" is
 * returned as "TEST_TABLE". Similarly, "EMP" is returned as "EMP".
 */
public class DefaultNamingStrategy implements NamingStrategy {

    /**
     * The class has no state, so this one instance can be shared by all callers.
     */
    public static final NamingStrategy INSTANCE = new DefaultNamingStrategy();

    public String getTableName(String tableName) {
        return tableName;
    }

    public String getColumnName(String columnName) {
        return columnName;
    }
}
