/*
 * Turns a list of ExchangeAppointment objects into rows of a query table whose columns are defined
 * by CalendarQueryMetaData. populate installs that metadata before it looks at the list, so a null
 * or empty list still leaves a zero-row table that carries the full set of column names. Each
 * appointment becomes one Object[] whose positions must match the metadata's column order. Date
 * values pass through CFPage.CreateODBCDateTime, and an appointment with no importance gets
 * DEFAULT_IMPORTANCE.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeAppointment;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p><code>CalendarQuery</code> is a data structure holding appointments
 * as values that can be processed by <code>CFQUERY</code>
 */


public class CalendarQuery extends QueryTable implements CalendarConstants
{
    /**
     * Replaces the table's metadata and rows with those built from the list. Every element must be
     * an ExchangeAppointment, or the cast below throws ClassCastException. Rows are added in list
     * order.
     */
    public void populate(ArrayList resultArray)
    {
        
        meta = new CalendarQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
                
        if( resultArray == null || resultArray.size() == 0 )
          {
             row_count = 0;
             return;
          }
          
        // Reserves room for one row per appointment before any row is added.
        ensureCapacity(resultArray.size());
        Iterator it = resultArray.iterator();
        String importance = null;
       
        while( it.hasNext() )
        {
               ExchangeAppointment apt = (ExchangeAppointment)it.next();
        
               Object[] colData = new Object[col_count];
            
              // A missing start time stays null instead of being passed to CreateODBCDateTime; the
              // end time and last-modified columns follow the same rule.
              if (apt.getStartTime() != null) {
				colData[0] = CFPage.CreateODBCDateTime(apt.getStartTime());
              } else {
                colData[0] = null;
              }

              if (apt.getEndTime() != null) {
				colData[1] = CFPage.CreateODBCDateTime(apt.getEndTime());
              } else {
                colData[1] = null;
              }
              
              // Index 2 fills the column the metadata labels "from", and index 16 below fills
              // "uid".
              colData[2] = apt.getFromId();
              colData[3] = apt.getRequiredAttendees();
              colData[4] = apt.getOptionalAttendees();
              colData[5] = apt.getDuration();
              colData[6] = apt.getSubject();
              colData[7] = apt.getMessage();
              colData[8] = apt.getHtmlMessage();
              colData[9] = apt.getLocation();
              colData[10] = apt.getResources();
              colData[11] = apt.isAllDay();
              colData[12] = apt.getSensitivity();
              colData[13] = apt.getOrganizer();
              colData[14] = apt.isHasAttachment();
              colData[15] = apt.isRecurringSeries();
              colData[16] = apt.getId();
              
              importance = apt.getImportance(); 
			  // Importance that is null or "" becomes "Normal", so this column is never empty.
			  if(importance == null || importance.length() == 0 ){
				importance = DEFAULT_IMPORTANCE;  
			  }
			  colData[17] = importance;
              colData[18] = apt.getReminderPeriod();
              colData[19] = apt.getCategories();
              // The column holds the description returned by CalendarTagHelper.getLabelDesc, not
              // the raw label, and stays null when the appointment has no label.
              if(apt.getLabel() != null) {
              	colData[20] = CalendarTagHelper.getLabelDesc( apt.getLabel() );
				}else {
					colData[20] = null;
				}
              if(apt.getLastModified() != null) {
                  colData[21] = CFPage.CreateODBCDateTime(apt.getLastModified());
				}else {
					colData[21] = null;
				}
              colData[22] = apt.getRecurrenceId();
              colData[23] = apt.getRecurrenceIdRange();
              addRow(colData);
        
        
    }
                  

  } //populate()
    
  /**
   * Fallback importance used by populate when an appointment reports none.
   */
  public static final String DEFAULT_IMPORTANCE = "Normal";
  
  
}
