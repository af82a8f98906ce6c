/*
 * Describes the 24 columns of CalendarQuery through three parallel static arrays: labels,
 * java.sql.Types codes and type names. Position i in each array, and colData[i] in
 * CalendarQuery.populate, all describe the same column, so adding or moving a column means editing
 * all four together.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class CalendarQueryMetaData extends QueryTableMetaData implements CalendarConstants
{

    /**
     * These labels become the query's column names. "from" and "uid" are literal strings rather
     * than key constants.
     */
    private static String[] colNames =
    {
        "StartTime",
        "EndTime",
        "from",
        "RequiredAttendees",
        "OptionalAttendees",
        "Duration",
        "Subject",
        "Message",
        "HTMLMessage",
        "Location",
        "Resources",
        "AllDayEvent",
        "Sensitivity",
        "Organizer",
        "HasAttachment",
        "IsRecurring",
        "uid",
        "Importance",
        "reminder",
        "Categories",
        "Label",
        "lastModified",
        "recurrenceid",
        "recurrenceidrange",
    };

    private static int[] colTypes =
    {          
      Types.DATE,
      Types.DATE,
      Types.VARCHAR,
      Types.VARCHAR,
      Types.VARCHAR,
      Types.BIGINT,
      Types.VARCHAR,
      Types.LONGVARCHAR,
      Types.LONGVARCHAR,
      Types.VARCHAR,
      Types.VARCHAR,
      Types.SMALLINT,
      Types.VARCHAR,
      Types.VARCHAR,
      Types.SMALLINT,
      Types.SMALLINT,
      Types.VARCHAR,
      Types.VARCHAR,
      Types.BIGINT,
      Types.VARCHAR,
      Types.VARCHAR,
      Types.DATE,
      Types.VARCHAR,
      Types.VARCHAR,
    };

   private static String[] colTypeNames =
    {
        "DATE",
        "DATE",
        "VARCHAR",
        "VARCHAR",
        "VARCHAR",
        "BIGINT",
        "VARCHAR",
        "LONGVARCHAR",
        "LONGVARCHAR",
        "VARCHAR",
        "VARCHAR",
        "SMALLINT",
        "VARCHAR",
        "VARCHAR",
        "SMALLINT",
        "SMALLINT",
        "VARCHAR",
        "VARCHAR",
        "BIGINT",
        "VARCHAR",
        "VARCHAR",
        "DATE",
        "VARCHAR",
        "VARCHAR",
    };

    protected CalendarQueryMetaData()
    {
        super();
        // The count comes from the label array, so colTypes and colTypeNames must have at least as
        // many entries.
        column_count = colNames.length;
        column_label = colNames;
        column_type = colTypes;

        // Every column is flagged case-insensitive, which agrees with isCaseSensitive below.
        column_case = new boolean[column_count];
        for(int i = 0; i < column_count; ++i)
            column_case[i] = false;

        column_type_names = colTypeNames;
    }

    /**
     * Returns false for any column index and does not check the index against the column count.
     */
    @Override
    public boolean isCaseSensitive(int column)
    {
        return false;
    }

}
