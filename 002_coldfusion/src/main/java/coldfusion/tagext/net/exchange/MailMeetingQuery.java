/*
 * Converts a list of ExchangeMailMeeting objects into a query table, one row per meeting, laid out
 * in the twenty columns defined by MailMeetingQueryMetaData.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

public class MailMeetingQuery extends QueryTable implements CalendarConstants,
        MailConstants {

    public void populate(ArrayList resultArray) {
        // Metadata and column names are set before the empty check, so a null or empty list still
        // yields a zero-row query with the full column set.
        meta = new MailMeetingQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();

        if (resultArray == null || resultArray.size() == 0) {
            row_count = 0;
            return;
        }
        ensureCapacity(resultArray.size());

        Iterator it = resultArray.iterator();
        while (it.hasNext()) {
            ExchangeMailMeeting apt = (ExchangeMailMeeting) it.next();

            // Each slot index must match the position of its label in MailMeetingQueryMetaData;
            // for example, slot 2 fills the "from" column and slot 15 fills "uid".
            Object[] colData = new Object[col_count];

            // Start and end times are converted to ODBC date-time values, and a missing time stays
            // null rather than being passed to the converter.
            if (apt.getStartTime() != null) {
                colData[0] = CFPage.CreateODBCDateTime((apt
                        .getStartTime()));
            } else {
                colData[0] = null;
            }

            if (apt.getEndTime() != null) {
                colData[1] = CFPage.CreateODBCDateTime((apt
                        .getEndTime()));
            } else {
                colData[1] = null;
            }

            colData[2] = apt.getFromId();
            colData[3] = apt.getRequiredAttendees();
            colData[4] = apt.getOptionalAttendees();
            colData[5] = apt.getDuration();
            colData[6] = apt.getSubject();
            colData[7] = apt.getMessage();
            colData[8] = apt.getLocation();
            colData[9] = apt.getResources();
            colData[10] = apt.isAllDay();
            colData[11] = apt.getSensitivity();
            colData[12] = apt.getOrganizer();
            colData[13] = apt.isHasAttachment();
            colData[14] = apt.isRecurringSeries();
            colData[15] = apt.getId();
            colData[16] = apt.getImportance();
            colData[17] = apt.getReminderPeriod();
            colData[18] = apt.getMeetingUID();
            // The received time is stored as returned, without the ODBC conversion used for the
            // start and end times.
            colData[19] = apt.getTimeReceived();
            addRow(colData);
        }
    }
}
