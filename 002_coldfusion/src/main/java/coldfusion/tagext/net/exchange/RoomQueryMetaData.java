/*
 * Defines the five all-VARCHAR columns of the room query and marks each one case-insensitive.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class RoomQueryMetaData extends QueryTableMetaData implements CalendarConstants {
    /**
     * Two labels contain spaces, "Routing Type" and "Mailbox type", so they must be referenced
     * exactly as written.
     */
    private static String[] colNames = { "name", "Address",
            "Routing Type", "Mailbox type", "uid"};

    private static int[] colTypes = { Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR };

    private static String[] colTypeNames = {
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR" };

    /**
     * The column count is taken from colNames, and each column's case flag is set to false to
     * match isCaseSensitive.
     */
    protected RoomQueryMetaData() {
        column_count = colNames.length;
        column_label = colNames;
        column_type = colTypes;
        column_case = new boolean[column_count];
        for (int i = 0; i < column_count; i++)
            column_case[i] = false;
        column_type_names = colTypeNames;
    }

    @Override
    public boolean isCaseSensitive(int column) {
        return false;
    }
}
