/*
 * Two mappings from names in the model to database names, one for tables and one for columns.
 */
package coldfusion.orm.mapping;

/**
 * Turns the table and column names of the mapping (the entity and property names when none is
 * given) into the names in the database.
 */
public interface NamingStrategy {

    String getTableName(String tableName);

    String getColumnName(String columnName);
}
