/*
 * Converts a list of ExchangeFolder records into an eight-column query table, one row per record.
 * It follows the same steps as the extended-info query but leaves out the managed-folder and
 * permission columns. The metadata is installed first, and the column count and labels are read
 * from it.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeFolder;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

public class ExchangeFolderQuery extends QueryTable implements ConnectionConstants
{
   
	public void populate( ArrayList resultArray )
	{ 
		this.meta = new ExchangeFolderQueryMetaData(); 
		
		this.col_count = meta.getColumnCount();
		this.col_names = meta.getColumnLabels();
		Object[] colData;
		
		// Null or empty input yields zero rows with the columns still defined.
		if ( ( resultArray == null) ||  ( resultArray.size() == 0 ) ) {
			this.row_count = 0;
		} else { 			
			ensureCapacity( resultArray.size() ); 
			for ( Iterator iterator = resultArray.iterator(); iterator.hasNext(); ) {
				// Each element must be an ExchangeFolder; anything else fails the cast.
				ExchangeFolder task = ( ExchangeFolder ) iterator.next();
			    colData = new Object[ col_count ];
			    colData[ 0 ] = task.getDisplayName()  ;     
			    colData[ 1 ] = task.getFolderClass()  ;  
			    colData[ 2 ] = task.getChildFolderCount()  ; 
			    colData[ 3 ] = task.getTotalCount()  ; 
			    colData[ 4 ] = task.getUnreadCount()  ; 
			    colData[ 5 ] = task.getId()  ;
			    colData[ 6 ] = task.getParentFolderId()  ; 
			    // FolderPath is slot 7 here, matching the last label in
			    // ExchangeFolderQueryMetaData.
			    colData[ 7 ] = task.getFolderPath();
				this.addRow( colData ); 
			}
		}
    }
   
}
