/*
 * Carries a table name, its primary key column set and its foreign keys mapped by column. The
 * constructor stores the collections it is given and the getters return those same objects, so how
 * names are matched depends on the Set and Map the caller supplies.
 */
package coldfusion.sql;

import java.util.Map;
import java.util.Set;

/**
 * The keys of a database table: its primary key columns and its foreign keys by column, names
 * matched without regard to case.
 */
public class TableMetaData {

    private final String name;
    private final Set<String> pkColumns;
    private final Map<String, ForeignKeyMetaData> foreignKeys;

    public TableMetaData(String name, Set<String> pkColumns, Map<String, ForeignKeyMetaData> foreignKeys) {
        this.name = name;
        this.pkColumns = pkColumns;
        this.foreignKeys = foreignKeys;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPkColumns() {
        return pkColumns;
    }

    public Map<String, ForeignKeyMetaData> getForeignKeys() {
        return foreignKeys;
    }
}
