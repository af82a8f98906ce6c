/*
 * Defines the nineteen-column task query layout as parallel arrays of labels, JDBC types and type
 * names, with every column case-insensitive.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class TaskQueryMetaData extends QueryTableMetaData implements TaskConstants {
    /**
     * Labels are matched by position to the slots filled in TaskQuery, so uid is column 0 and
     * lastModified is column 18.
     */
    private static String[] colNames = { "uid",
            "StartDate", "DueDate",
            "Status", "PercentCompleted",
            "ReminderDate", "Companies",
            "DateCompleted", "TotalWork",
            "ActualWork", "Mileage",
            "BillingInfo", "hasAttachments",
            "Subject", "Message",
            "HTMLMessage",
            "Priority", "Categories", "lastModified"

    };

    /**
     * PercentCompleted is typed FLOAT and hasAttachments SMALLINT, while the work, mileage and
     * billing columns are typed VARCHAR.
     */
    private static int[] colTypes = { Types.VARCHAR,
            Types.DATE, Types.DATE,
            Types.VARCHAR,
            Types.FLOAT,
            Types.DATE, Types.VARCHAR,
            Types.DATE, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR,
            Types.SMALLINT,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.DATE
             };

    /**
     * Each name must spell out the type code at the same index in colTypes.
     */
    private static String[] colTypeNames = {
            "VARCHAR",
            "DATE",
            "DATE",
            "VARCHAR",
            "FLOAT",
            "DATE",
            "VARCHAR",
            "DATE",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "SMALLINT",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "DATE"
        };

    /**
     * The column count is derived from colNames, so all three arrays must stay at nineteen
     * entries.
     */
    protected TaskQueryMetaData() {
        column_count = colNames.length;
        column_label = colNames;
        column_type = colTypes;
        column_case = new boolean[column_count];
        for (int i = 0; i < column_count; i++)
            column_case[i] = false;
        column_type_names = colTypeNames;
    }

    /**
     * Always returns false, whatever column index is passed.
     */
    @Override
    public boolean isCaseSensitive(int column) {
        return false;
    }
}
