/*
 * Converts a list of EmailAddress objects into a five-column query, one row per address, using the
 * layout from RoomQueryMetaData.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

public class RoomQuery extends QueryTable implements CalendarConstants {

    public void populate(ArrayList resultArray) {
        meta = new RoomQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();

        // A null or empty list gives a zero-row query that still carries the column names set
        // above.
        if (resultArray == null || resultArray.size() == 0) {
            row_count = 0;
            return;
        }
        ensureCapacity(resultArray.size());

        Iterator it = resultArray.iterator();
        while (it.hasNext()) {
            EmailAddress address = (EmailAddress) it.next();

            Object[] colData = new Object[col_count];

            // The slot order must match the label order in RoomQueryMetaData: name, address,
            // routing type, mailbox type, then id under "uid".
            colData[0] = address.getName();
            colData[1] = address.getAddress();
            colData[2] = address.getRoutingType();
            colData[3] = address.getMailboxType();
            colData[4] = address.getId();

            addRow(colData);
        }
    }
}
