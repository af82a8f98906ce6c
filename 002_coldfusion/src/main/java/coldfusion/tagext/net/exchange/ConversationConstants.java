/*
 * Names the conversation columns that ConversationQueryMetadata uses as query column labels, so
 * changing a value here renames a column that callers see. Most fields come in pairs: a plain key
 * and a key prefixed with Global. The interface also inherits everything in ExchangeConstants.
 */
package coldfusion.tagext.net.exchange;

public interface ConversationConstants extends ExchangeConstants
{

    /**
     * No constant here covers the uid or hasAttachments columns; the metadata writes those two
     * labels as literals.
     */
    final static String key_categories = "Categories";
    final static String key_flagStatus = "FlagStatus";
    final static String key_globalCategories = "GlobalCategories";
    final static String key_globalFlagStatus = "GlobalFlagStatus";
    final static String key_globalHasAttachments = "GlobalHasAttachments";
    final static String key_globalImportance = "GlobalImportance";
    final static String key_globalItemClasses = "GlobalItemClasses";
    final static String key_globalItemIds = "GlobalItemIds";
    final static String key_globalLastDeliveryTime = "GlobalLastDeliveryTime";
    final static String key_globalMessageCount = "GlobalMessageCount";
    final static String key_globalSize = "GlobalSize";
    final static String key_globalUniqueRecipients = "GlobalUniqueRecipients";
    final static String key_globalUniqueSenders = "GlobalUniqueSenders";
    final static String key_globalUniqueUnreadSenders = "GlobalUniqueUnreadSenders";
    final static String key_globalUnreadCount = "GlobalUnreadCount";
    final static String key_itemClasses = "ItemClasses";
    final static String key_importance = "Importance";
    final static String key_itemIds = "ItemIds";
    final static String key_lastDeliveryTime = "LastDeliveryTime";
    final static String key_messageCount = "MessageCount";
    final static String key_size = "Size";
    final static String key_topic = "Topic";
    final static String key_uniqueRecipients = "UniqueRecipients";
    final static String key_uniqueSenders = "UniqueSenders";
    final static String key_uniqueUnreadSenders = "UniqueUnreadSenders";
    final static String key_unreadCount = "UnreadCount";

}
