/*
 * Describes the twenty-column layout of the mail meeting query using three parallel static arrays,
 * one each for labels, JDBC type codes and type names, and treats every column as
 * case-insensitive.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class MailMeetingQueryMetaData extends QueryTableMetaData implements
        CalendarConstants, MailConstants {
    /**
     * The arrays are parallel: entry i of each describes column i, so adding or reordering a
     * column means changing all three and the matching slot in MailMeetingQuery.
     */
    private static String[] colNames = { "StartTime",
            "EndTime", "from",
            "RequiredAttendees",
            "OptionalAttendees", "Duration",
            "Subject", "Message",
            "Location", "Resources",
            "AllDayEvent", "Sensitivity",
            "Organizer", "HasAttachment",
            "IsRecurring", "uid",
            "Importance", "reminder",
            "MeetingUID", "TimeReceived" };

    /**
     * Flag-like columns such as AllDayEvent, HasAttachment and IsRecurring are typed SMALLINT, and
     * Duration and reminder are typed BIGINT.
     */
    private static int[] colTypes = {
            Types.DATE,
            Types.DATE,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.BIGINT,
            Types.VARCHAR,
            Types.LONGVARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.SMALLINT,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.SMALLINT,
            Types.SMALLINT,
            Types.VARCHAR,
            Types.VARCHAR, Types.BIGINT,
            Types.VARCHAR, Types.DATE };

    private static String[] colTypeNames = {
            "DATE",
            "DATE",
            "VARCHAR",
            "VARCHAR",
            "VARCHAR",
            "BIGINT",
            "VARCHAR",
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
            "DATE" };

    /**
     * The column count comes from colNames alone, so the other two arrays must be at least that
     * long.
     */
    protected MailMeetingQueryMetaData() {
        column_count = colNames.length;
        column_label = colNames;
        column_type = colTypes;
        column_case = new boolean[column_count];
        for (int i = 0; i < column_count; i++)
            column_case[i] = false;
        column_type_names = colTypeNames;
    }

    /**
     * Returns false for every column index, including indexes that are out of range.
     */
    @Override
    public boolean isCaseSensitive(int column) {
        return false;
    }

}
