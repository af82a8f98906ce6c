/*
 * Describes the 28 columns of ConversationQuery through three parallel static arrays: labels,
 * java.sql.Types codes and type names. Position i in every array, and colData[i] in
 * ConversationQuery.populate, refer to the same column, so a column can be added or moved only by
 * changing all four in step. Labels come from ConversationConstants except at positions 0 and 16.
 * The constructor copies the arrays into the fields inherited from QueryTableMetaData and marks
 * every column case-insensitive.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class ConversationQueryMetadata extends QueryTableMetaData implements ConversationConstants
{
    
    /**
     * Positions 0 ("uid") and 16 ("hasAttachments") are literals; each other label is a
     * ConversationConstants value in the order populate fills them.
     */
    private static String[] colNames = 
    {
        "uid",
        key_categories,
        key_flagStatus,
        key_globalCategories,
        key_globalFlagStatus,
        key_globalHasAttachments,
        key_globalImportance,
        key_globalItemClasses,
        key_globalItemIds,
        key_globalLastDeliveryTime,
        key_globalMessageCount,
        key_globalSize,
        key_globalUniqueRecipients,
        key_globalUniqueSenders,
        key_globalUniqueUnreadSenders,
        key_globalUnreadCount,
        "hasAttachments",
        key_importance,
        key_itemClasses,
        key_itemIds,
        key_lastDeliveryTime,
        key_messageCount,
        key_size,
        key_topic,
        key_uniqueRecipients,
        key_uniqueSenders,
        key_uniqueUnreadSenders,
        key_unreadCount
    };

    /**
     * The two attachment flags are BOOLEAN, the two delivery times DATE, and the counts and sizes
     * BIGINT; everything else is VARCHAR.
     */
    private static int[] colTypes = 
    {
        Types.VARCHAR,          // uid
        Types.VARCHAR,          // Categories
        Types.VARCHAR,          // FlagStatus
        Types.VARCHAR,          // GlobalCategories
        Types.VARCHAR,          // GlobalFlagStatus
        Types.BOOLEAN,          // GlobalHasAttachments          
        Types.VARCHAR,          // GlobalImportance
        Types.VARCHAR,          // GlobalItemClasses
        Types.VARCHAR,          // GlobalItemIds
        Types.DATE,             // GlobalLastDeliveryTime 
        Types.BIGINT,           // GlobalMessageCount
        Types.BIGINT,           // GlobalSize
        Types.VARCHAR,          // GlobalUniqueRecipients
        Types.VARCHAR,          // GlobalUniqueSenders
        Types.VARCHAR,          // GlobalUniqueUnreadSenders
        Types.BIGINT,           // GlobalUnreadCount
        Types.BOOLEAN,          // HasAttachments
        Types.VARCHAR,          // Importance
        Types.VARCHAR,          // ItemClasses
        Types.VARCHAR,          // ItemIds
        Types.DATE,             // LastDeliveryTime
        Types.BIGINT,           // MessageCount
        Types.BIGINT,           // Size
        Types.VARCHAR,          // Topic
        Types.VARCHAR,          // UniqueRecipients
        Types.VARCHAR,          // UniqueSenders
        Types.VARCHAR,          // UniqueUnreadSenders
        Types.BIGINT,           // UnreadCount
    };
    
    /**
     * Each entry must name the same type as colTypes at the same index; for example, index 5 is
     * BOOLEAN in both arrays.
     */
    private static String[] colTypeNames = 
    {
        "VARCHAR",              // uid
        "VARCHAR",              // Categories
        "VARCHAR",              // FlagStatus
        "VARCHAR",              // GlobalCategories
        "VARCHAR",              // GlobalFlagStatus
        "BOOLEAN",              // GlobalHasAttachments         
        "VARCHAR",              // GlobalImportance
        "VARCHAR",              // GlobalItemClasses
        "VARCHAR",              // GlobalItemIds
        "DATE",                 // GlobalLastDeliveryTime 
        "BIGINT",               // GlobalMessageCount
        "BIGINT",               // GlobalSize
        "VARCHAR",              // GlobalUniqueRecipients
        "VARCHAR",              // GlobalUniqueSenders
        "VARCHAR",              // GlobalUniqueUnreadSenders
        "BIGINT",               // GlobalUnreadCount
        "BOOLEAN",              // HasAttachments
        "VARCHAR",              // Importance
        "VARCHAR",              // ItemClasses
        "VARCHAR",              // ItemIds
        "DATE",                 // LastDeliveryTime
        "BIGINT",               // MessageCount
        "BIGINT",               // Size
        "VARCHAR",              // Topic
        "VARCHAR",              // UniqueRecipients
        "VARCHAR",              // UniqueSenders
        "VARCHAR",              // UniqueUnreadSenders
        "BIGINT",               // UnreadCount
    };
    
    protected ConversationQueryMetadata()
    {
        super();
        // The count comes from the label array, so the two type arrays must be at least as long.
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
