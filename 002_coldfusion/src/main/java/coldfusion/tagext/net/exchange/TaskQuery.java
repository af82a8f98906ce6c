/*
 * Converts a list of ExchangeTask objects into a nineteen-column query, one row per task, using
 * the layout from TaskQueryMetaData.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeTask;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

public class TaskQuery extends QueryTable implements TaskConstants {

    public void populate(ArrayList resultArray) {
        // Metadata is installed before the empty check so that a null or empty list still produces
        // a zero-row query with named columns.
        meta = new TaskQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();

        if (resultArray == null || resultArray.size() == 0) {
            row_count = 0;
            return;
        }
        ensureCapacity(resultArray.size());

        Iterator it = resultArray.iterator();
        while (it.hasNext()) {
            ExchangeTask task = (ExchangeTask) it.next();

            Object[] colData = new Object[col_count];

            colData[0] = task.getId();
            // The start, due, reminder and completion dates are stored as the task returns them;
            // only lastModified is converted to an ODBC date-time.
            colData[1] = task.getStartDate();
            colData[2] = task.getDueDate();
            colData[3] = task.getStatus();
            colData[4] = task.getPercentComplete();
            colData[5] = task.getReminderDate();
            colData[6] = task.getCompanies();
            colData[7] = task.getDateCompleted();
            colData[8] = task.getTotalWork();
            colData[9] = task.getActualWork();
            colData[10] = task.getMileage();
            colData[11] = task.getBillingInfo();
            colData[12] = task.getHasAttachment();
            colData[13] = task.getSubject();
            colData[14] = task.getMessage();
            colData[15] = task.getHtmlMessage();

            // The priority is turned into its string form by ExchangeTaskTag.intPriorityToString;
            // a null priority is left as null rather than being converted.
            if (task.getPriority() != null)
                colData[16] = ExchangeTaskTag.intPriorityToString(task
                        .getPriority());
            else
                colData[16] = null;
            colData[17] = task.getCategories();
            // A null last-modified time stays null, which keeps the conversion from receiving a
            // missing value.
            if (task.getLastModified() != null) {
                colData[18] = CFPage.CreateODBCDateTime(task
                        .getLastModified());
            } else {
                colData[18] = null;
            }
            addRow(colData);
        }
    }
}
