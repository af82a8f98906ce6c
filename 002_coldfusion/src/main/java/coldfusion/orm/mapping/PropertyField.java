/*
 * Carries the column and the optional secondary table of a plain column property; the binder sets
 * both, and table stays null when the cfproperty gives none.
 */
package coldfusion.orm.mapping;

/**
 * A property mapped to a column; a table other than the entity's one joins it from there.
 */
public class PropertyField extends Field {

    private String column;
    private String table;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
