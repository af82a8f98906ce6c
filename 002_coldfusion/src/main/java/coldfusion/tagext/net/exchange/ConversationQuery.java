/*
 * Converts a list of CFConversation objects into query rows whose 28 columns are described by
 * ConversationQueryMetadata. The metadata is installed first, so a null or empty list leaves a
 * zero-row table with column names. Each conversation becomes one row whose slot i matches the
 * metadata's label i, and the two delivery times go through CFPage.CreateODBCDateTime to fill the
 * DATE columns.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.webservice.CFConversation;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

public class ConversationQuery extends QueryTable
{
  
  /**
   * Every element must be a CFConversation, or the cast throws ClassCastException. Rows are added
   * in list order.
   */
  public void populate(ArrayList resultArray)
  {
      meta = new ConversationQueryMetadata();
      col_count = meta.getColumnCount();
      col_names = meta.getColumnLabels();
    
      if (resultArray == null || resultArray.size() == 0)
      {
        this.row_count = 0;
        return;
      }

      ensureCapacity(resultArray.size());

      for (Iterator it = resultArray.iterator(); it.hasNext(); )
      {
          CFConversation conversation = (CFConversation)it.next();
          Object[] colData = new Object[col_count];
          // Slot 0 fills the "uid" column and slot 16 fills "hasAttachments"; the other slots line
          // up with the key constants in the same order.
          colData[0] = conversation.getId();
          colData[1] = conversation.getCategories();
          colData[2] = conversation.getFlagStatus();
          colData[3] = conversation.getGlobalCategories();
          colData[4] = conversation.getGlobalFlagStatus();
          colData[5] = conversation.getGlobalHasAttachments();
          colData[6] = conversation.getGlobalImportance();
          colData[7] = conversation.getGlobalItemClasses();
          colData[8] = conversation.getGlobalItemIds();
          // Slots 9 and 20 are the two columns the metadata types as DATE.
          colData[9] = CFPage.CreateODBCDateTime(conversation.getGlobalLastDeliveryTime());
          colData[10] = conversation.getGlobalMessageCount();
          colData[11] = conversation.getGlobalSize();
          colData[12] = conversation.getGlobalUniqueRecipients();
          colData[13] = conversation.getGlobalUniqueSenders();
          colData[14] = conversation.getGlobalUniqueUnreadSenders();
          colData[15] = conversation.getGlobalUnreadCount();
          colData[16] = conversation.getHasAttachments();
          colData[17] = conversation.getImportance();
          colData[18] = conversation.getItemClasses();
          colData[19] = conversation.getItemIds();
          colData[20] = CFPage.CreateODBCDateTime(conversation.getLastDeliveryTime());
          colData[21] = conversation.getMessageCount();
          colData[22] = conversation.getSize();
          colData[23] = conversation.getTopic();
          colData[24] = conversation.getUniqueRecipients();
          colData[25] = conversation.getUniqueSenders();
          colData[26] = conversation.getUniqueUnreadSenders();
          colData[27] = conversation.getUnreadCount();
          addRow(colData);
      }
   }  

}
