/*
 * Adds the database column of a key property to the name and attributes that Field holds.
 */
package coldfusion.orm.mapping;

/**
 * A property that is (part of) the primary key, with its column.
 */
public class IDField extends Field {

    private String column;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
