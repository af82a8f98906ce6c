/*
 * Holds one mail conversation's properties, most in pairs of a plain value and a global value, and
 * tests the conversation against a filter. Multi-valued properties are kept as lists. The add
 * methods append one value. The list set methods break a String up with Utils.splitString and
 * append each trimmed piece. The list getters join a list back into one comma-separated string.
 * matchFilter reads every criterion from a CFConversationFilter, which subclasses this class, so
 * the filter's own lists reach the comparisons joined by those getters and are split again there.
 * A criterion that is not set is skipped, and the first criterion that fails makes the match
 * return false.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.webdav.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.Conversation;

public class CFConversation {
	private String conversationId;
	private String topic;
	/**
	 * Each list below starts empty and only grows. The add methods and the list set methods append
	 * and nothing here removes, so calling a set method twice keeps both batches.
	 */
	private List<String> uniqueRecipients = new ArrayList<String>();
	private List<String> globalUniqueRecipients = new ArrayList<String>();
	private List<String> uniqueUnreadSenders = new ArrayList<String>();
	private List<String> globalUniqueUnreadSenders = new ArrayList<String>();
	private List<String> uniqueSenders = new ArrayList<String>();
	private List<String> globalUniqueSenders = new ArrayList<String>();
	/**
	 * Null until set; once a filter sets a date bound, a null date here fails that bound.
	 */
	private Date lastDeliveryTime;
	private Date globalLastDeliveryTime;
	private List<String> categories = new ArrayList<String>();
	private List<String> globalCategories = new ArrayList<String>();
	private String flagStatus;
	private String globalFlagStatus;
	/**
	 * Boxed Booleans, so they stay null until a setter is called.
	 */
	private Boolean hasAttachments;
	private Boolean globalHasAttachments;
	/**
	 * The counts and sizes default to 0 here. A value of -1 in any of them fails every bound the
	 * filter sets on it; see compareFromValue.
	 */
	private int messageCount;
	private int globalMessageCount;
	private int unreadCount;
	private int globalUnreadCount;
	private int size;
	private int globalSize;
	private List<String> itemClasses = new ArrayList<String>();
	private List<String> globalItemClasses = new ArrayList<String>();
	private String importance;
	private String globalImportance;
	private List<String> itemIds = new ArrayList<String>();
	private List<String> globalItemIds = new ArrayList<String>();
	/**
	 * Returned as is by getConversation.
	 */
	private Conversation conversation;
	
	public String getId() {
		return conversationId;
	}
	
	public String getTopic() {
		return topic;
	}
	
	/**
	  * Returns comma separated unique recipient values.
	  */
	public String getUniqueRecipients() {
		return createCommaSeparatedStringValue(uniqueRecipients);
	}
	
	/**
	 * Joins the values in list order with a comma and no spaces; the flag skips the separator
	 * before the first value. For example, ["a", "b c"] gives "a,b c", and an empty list gives an
	 * empty string. Values are neither trimmed nor escaped.
	 */
	private String createCommaSeparatedStringValue(List<String> list) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(String val : list) {
			if(first) {
				first = false;
			}
			else {
				sb.append(",");
			}
			sb.append(val);
		}
		return sb.toString();
	}
	
	/**
	  * Returns comma separated global unique recipient values.
	  */
	public String getGlobalUniqueRecipients() {
		return createCommaSeparatedStringValue(globalUniqueRecipients);
	}
	
	/**
	  * Returns comma separated unique unread sender values.
	  */
	public String getUniqueUnreadSenders() {
		return createCommaSeparatedStringValue(uniqueUnreadSenders);
	}
	
	/**
	  * Returns comma separated global unique unread sender values.
	  */
	public String getGlobalUniqueUnreadSenders() {
		return createCommaSeparatedStringValue(globalUniqueUnreadSenders);
	}
	
	/**
	  * Returns comma separated unique sender values.
	  */
	public String getUniqueSenders() {
		return createCommaSeparatedStringValue(uniqueSenders);
	}
	
	/**
	  * Returns comma separated global unique sender values.
	  */
	public String getGlobalUniqueSenders() {
		return createCommaSeparatedStringValue(globalUniqueSenders);
	}
	
	public Date getLastDeliveryTime() {
		return lastDeliveryTime;
	}
	
	public Date getGlobalLastDeliveryTime() {
		return globalLastDeliveryTime;
	}
	
	/**
	  * Returns comma separated category values.
	  */
	public String getCategories() {
		return createCommaSeparatedStringValue(categories);
	}
	
	/**
	  * Returns comma separated global category values.
	  */
	public String getGlobalCategories() {
		return createCommaSeparatedStringValue(globalCategories);
	}
	
	public String getFlagStatus() {
		return flagStatus;
	}
	
	public String getGlobalFlagStatus() {
		return globalFlagStatus;
	}
	
	public Boolean getHasAttachments() {
		return hasAttachments;
	}
	
	public Boolean getGlobalHasAttachments() {
		return globalHasAttachments;
	}
	
	public int getMessageCount() {
		return messageCount;
	}
	
	public int getGlobalMessageCount() {
		return globalMessageCount;
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	
	public int getGlobalUnreadCount() {
		return globalUnreadCount;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getGlobalSize() {
		return globalSize;
	}
	
	/**
	  * Returns comma separated item class values.
	  */
	public String getItemClasses() {
		return createCommaSeparatedStringValue(itemClasses);
	}
	
	/**
	  * Returns comma separated global item class values.
	  */
	public String getGlobalItemClasses() {
		return createCommaSeparatedStringValue(globalItemClasses);
	}
	
	public String getImportance() {
		return importance;
	}
	
	public String getGlobalImportance() {
		return globalImportance;
	}
	
	/**
	 * Joined the same way as the other list getters.
	 */
	public String getItemIds() {
		return createCommaSeparatedStringValue(itemIds);
	}
	
	public String getGlobalItemIds() {
		return createCommaSeparatedStringValue(globalItemIds);
	}
	
	/**
	 * Appends without checking for duplicates, so the same category can appear twice.
	 */
	public void addCategory(String category) {
		this.categories.add(category);
	}
	
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}
	
	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	public void setLastDeliveryTime(Date lastDeliveryTime) {
		this.lastDeliveryTime = lastDeliveryTime;
	}
	
	public void setGlobalLastDeliveryTime(Date globalLastDeliveryTime) {
		this.globalLastDeliveryTime = globalLastDeliveryTime;
	}
	
	public void setFlagStatus(String flagStatus) {
		this.flagStatus = flagStatus;
	}
	
	public void setGlobalFlagStatus(String globalFlagStatus) {
		this.globalFlagStatus = globalFlagStatus;
	}
	
	public void setHasAttachments(Boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}
	
	public void setGlobalHasAttachments(Boolean globalHasAttachments) {
		this.globalHasAttachments = globalHasAttachments;
	}
	
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	
	public void setGlobalMessageCount(int globalMessageCount) {
		this.globalMessageCount = globalMessageCount;
	}
	
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	public void setGlobalUnreadCount(int globalUnreadCount) {
		this.globalUnreadCount = globalUnreadCount;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public void setGlobalSize(int globalSize) {
		this.globalSize = globalSize;
	}
	
	public void setImportance(String importance) {
		this.importance = importance;
	}
	
	public void setGlobalImportance(String globalImportance) {
		this.globalImportance = globalImportance;
	}
	
	public void addGlobalCategory(String globalCategory) {
		this.globalCategories.add(globalCategory);
	}
	
	public void addGlobalItemClass(String itemClass) {
		this.globalItemClasses.add(itemClass);
	}
	
	public void addGlobalItemId(String itemId) {
		this.globalItemIds.add(itemId);
	}
	
	public void addGlobalUniqueRecipient(String globalUniqueRecipient) {
		this.globalUniqueRecipients.add(globalUniqueRecipient);
	}
	
	public void addGlobalUniqueSender(String globalUniqueSender) {
		this.globalUniqueSenders.add(globalUniqueSender);
	}
	
	public void addGlobalUniqueUnreadSender(String globalUniqueUnreadSender) {
		this.globalUniqueUnreadSenders.add(globalUniqueUnreadSender);
	}
	
	/**
	 * Writes the same field as setConversationId, so whichever is called last wins.
	 */
	public void setId(String id) {
		this.conversationId = id;
	}
	
	public void addItemClass(String itemClass) {
		this.itemClasses.add(itemClass);
	}
	
	public void addItemId(String itemId) {
		this.itemIds.add(itemId);
	}
	
	public void addUniqueRecipient(String uniqueRecipient) {
		this.uniqueRecipients.add(uniqueRecipient);
	}
	
	public void addUniqueSender(String uniqueSender) {
		this.uniqueSenders.add(uniqueSender);
	}
	
	public void addUniqueUnreadSender(String uniqueUnreadSender) {
		this.uniqueUnreadSenders.add(uniqueUnreadSender);
	}
	
	/**
	 * Appends rather than replaces: each piece from Utils.splitString is trimmed and added, so
	 * repeated calls accumulate. Every list setter below follows the same pattern for its own
	 * list.
	 */
	public void setUniqueRecipients(String uniqueRecipients) {
		String[] splits = Utils.splitString(uniqueRecipients);
		for(String recipient : splits) {
			addUniqueRecipient(recipient.trim());
		}
	}
	
	public void setGlobalUniqueRecipients(String uniqueRecipients) {
		String[] splits = Utils.splitString(uniqueRecipients);
		for(String recipient : splits) {
			addGlobalUniqueRecipient(recipient.trim());
		}
	}
	
	public void setUniqueUnreadSenders(String uniqueUnreadSenders) {
		String[] splits = Utils.splitString(uniqueUnreadSenders);
		for(String unreadSender : splits) {
			addUniqueUnreadSender(unreadSender.trim());
		}
	}
	
	public void setGlobalUniqueUnreadSenders(String uniqueUnreadSenders) {
		String[] splits = Utils.splitString(uniqueUnreadSenders);
		for(String unreadSender : splits) {
			addGlobalUniqueUnreadSender(unreadSender.trim());
		}
	}
	
	public void setUniqueSenders(String uniqueSenders) {
		String[] splits = Utils.splitString(uniqueSenders);
		for(String sender : splits) {
			addUniqueSender(sender.trim());
		}
	}
	
	public void setGlobalUniqueSenders(String uniqueSenders) {
		String[] splits = Utils.splitString(uniqueSenders);
		for(String sender : splits) {
			addGlobalUniqueSender(sender.trim());
		}
	}
	
	public void setCategories(String categories) {
		String[] splits = Utils.splitString(categories);
		for(String category : splits) {
			addCategory(category.trim());
		}
	}
	
	public void setGlobalCategories(String categories) {
		String[] splits = Utils.splitString(categories);
		for(String category : splits) {
			addGlobalCategory(category.trim());
		}
	}
	
	public void setItemClasses(String itemClasses) {
		String[] splits = Utils.splitString(itemClasses);
		for(String itemClass : splits) {
			addItemClass(itemClass.trim());
		}
	}
	
	public void setGlobalItemClasses(String itemClasses) {
		String[] splits = Utils.splitString(itemClasses);
		for(String itemClass : splits) {
			addGlobalItemClass(itemClass.trim());
		}
	}
	
	public void setItemIds(String itemIds) {
		String[] splits = Utils.splitString(itemIds);
		for(String itemId : splits) {
			addItemId(itemId.trim());
		}
	}
	
	public void setGlobalItemIds(String itemIds) {
		String[] splits = Utils.splitString(itemIds);
		for(String itemId : splits) {
			addGlobalItemId(itemId.trim());
		}
	}
	
	/**
	 * Returns true only when every criterion set on cf holds. The checks run in order, and the
	 * first failure returns false. A criterion counts as unset when it is null or -1 for bounds,
	 * null or blank for text, and an empty joined list for list criteria. For example, a filter
	 * with only fromMessageCount 2 and toMessageCount 5 accepts a conversation with messageCount 3
	 * and rejects one with 6.
	 */
	public boolean matchFilter(CFConversationFilter cf) {
		// The id criterion needs an exact, case-sensitive match, unlike the text checks below.
		if(null != cf.getId() && false == cf.getId().equals(conversationId))
			return false;
		
		// cf.getCategories() is the filter's own category list joined with commas. Each piece of
		// it must be found inside some category here.
		if(false == compareListAndString(cf.getCategories(), categories))
			return false;
		// Flag status matches by case-insensitive prefix: the filter value "flag" accepts
		// "Flagged" but not "NotFlagged". A blank filter value is ignored, and a null flag status
		// here fails.
		String cfFlagStatus = cf.getFlagStatus();
		if(null != cfFlagStatus && cfFlagStatus.trim().length() > 0) {
			if(null == flagStatus) {
				return false; 
			}
			if(false == flagStatus.toUpperCase().startsWith(cfFlagStatus.toUpperCase()))
				return false;
		}
		// Inclusive lower bounds. Each one pairs with an upper bound on the same property, checked
		// further down.
		if(false == compareFromValue(cf.getFromGlobalLastDeliveryTime(), globalLastDeliveryTime)) {
			return false;
		}
		if(false == compareFromValue(cf.getFromGlobalMessageCount(), globalMessageCount)) {
			return false;
		}
		if(false == compareFromValue(cf.getFromGlobalSize(), globalSize)) {
			return false;
		}
		if(false == compareFromValue(cf.getFromGlobalUnreadCount(), globalUnreadCount)) {
			return false;
		}
		if(false == compareFromValue(cf.getFromMessageCount(), messageCount)) {
			return false;
		}
		if(false == compareFromValue(cf.getFromSize(), size)) {
			return false;
		}
		if(false == compareFromValue(cf.getFromLastDeliveryTime(), lastDeliveryTime)) {
			return false;
		}
		if(false == compareFromValue(cf.getFromUnreadCount(), unreadCount)) {
			return false;
		}
		
		if(false == compareListAndString(cf.getGlobalCategories(), globalCategories))
			return false;
		String cfGlobalFlagStatus = cf.getGlobalFlagStatus();
		if(null != cfGlobalFlagStatus && cfGlobalFlagStatus.trim().length() > 0) {
			if(null == globalFlagStatus) {
				return false; 
			}
			if(false == globalFlagStatus.toUpperCase().startsWith(cfGlobalFlagStatus.toUpperCase()))
				return false;
		}
		// When the filter sets an attachment criterion, the values must be equal; a null filter
		// value skips the check.
		if(null != cf.getGlobalHasAttachments() && cf.getGlobalHasAttachments().booleanValue() != globalHasAttachments.booleanValue())
			return false;
		// Importance, like topic below, uses case-insensitive substring matching, so "high"
		// matches "High".
		if(false == compareStringValue(cf.getGlobalImportance(), globalImportance)) {
			return false;
		}
		
		if(false == compareListAndString(cf.getGlobalCategories(), globalCategories))
			return false;
		if(false == compareListAndString(cf.getGlobalItemClasses(), globalItemClasses))
			return false;
		if(false == compareListAndString(cf.getGlobalItemIds(), globalItemIds))
			return false;
		if(false == compareListAndString(cf.getGlobalUniqueRecipients(), globalUniqueRecipients))
			return false;
		if(false == compareListAndString(cf.getGlobalUniqueSenders(), globalUniqueSenders))
			return false;
		if(false == compareListAndString(cf.getGlobalUniqueUnreadSenders(), globalUniqueUnreadSenders))
			return false;
		// Same exact-match rule as the global attachment check above.
		if(null != cf.getHasAttachments() && cf.getHasAttachments().booleanValue() != hasAttachments.booleanValue())
			return false;
		if(false == compareStringValue(cf.getImportance(), importance)) {
			return false;
		}
		if(false == compareListAndString(cf.getItemClasses(), itemClasses))
			return false;
		if(false == compareListAndString(cf.getItemIds(), itemIds))
			return false;
		// Inclusive upper bounds: a value equal to the bound passes.
		if(false == compareToValue(cf.getToGlobalLastDeliveryTime(), globalLastDeliveryTime)) {
			return false;
		}
		if(false == compareToValue(cf.getToGlobalMessageCount(), globalMessageCount)) {
			return false;
		}
		if(false == compareToValue(cf.getToGlobalSize(), globalSize)) {
			return false;
		}
		if(false == compareToValue(cf.getToGlobalUnreadCount(), globalUnreadCount)) {
			return false;
		}
		if(false == compareToValue(cf.getToLastDeliveryTime(), lastDeliveryTime)) {
			return false;
		}
		if(false == compareToValue(cf.getToMessageCount(), messageCount)) {
			return false;
		}
		if(false == compareStringValue(cf.getTopic(), topic)) {
			return false;
		}
		if(false == compareToValue(cf.getToSize(), size)) {
			return false;
		}
		if(false == compareToValue(cf.getToUnreadCount(), unreadCount)) {
			return false;
		}
		// Recipients and senders use the same per-piece substring test as categories.
		if(false == compareListAndString(cf.getUniqueRecipients(), uniqueRecipients))
			return false;
		if(false == compareListAndString(cf.getUniqueSenders(), uniqueSenders))
			return false;
		if(false == compareListAndString(cf.getUniqueUnreadSenders(), uniqueUnreadSenders))
			return false;
		return true;
	}
	
	/**
	 * Inclusive lower bound on an int, where -1 means unset. A filter value of -1 passes anything.
	 * Otherwise a conversation value of -1 fails, and so does one below the bound. For example,
	 * bound 3 accepts 3 and 10 and rejects 2.
	 */
	private boolean compareFromValue(int filterValue, int conversationValue) {
		if(-1 != filterValue) {
			if(-1 == conversationValue) {
				return false;
			}
			if(filterValue > conversationValue) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Mirror of the int lower bound: bound 3 accepts 0 and 3 and rejects 4, and the same -1 rules
	 * apply.
	 */
	private boolean compareToValue(int filterValue, int conversationValue) {
		if(-1 != filterValue) {
			if(-1 == conversationValue) {
				return false;
			}
			if(conversationValue > filterValue) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Inclusive lower bound on a date. A null filter value passes. Otherwise the conversation date
	 * must be present and not before the filter date.
	 */
	private boolean compareFromValue(Date filterValue, Date conversationValue) {
		if(null != filterValue) {
			if(null != conversationValue) {
				if(0 >= filterValue.compareTo(conversationValue)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Inclusive upper bound on a date. With a filter date set, a null conversation date fails and
	 * a later one fails, while an equal date passes.
	 */
	private boolean compareToValue(Date filterValue, Date conversationValue) {
		if(null != filterValue) {
			if(null != conversationValue) {
				if(0 <= filterValue.compareTo(conversationValue)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Case-insensitive substring test. A null or blank filter value passes; otherwise a null
	 * conversation value fails. The filter value is not trimmed, so any spaces around it must also
	 * appear in the conversation value.
	 */
	private boolean compareStringValue(String filterValue, String conversationValue) {
		if(null != filterValue && filterValue.trim().length() > 0 ) {
			if(null == conversationValue) {
				return false;
			}
			if(false == conversationValue.toUpperCase().contains(filterValue.toUpperCase())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Every piece that Utils.splitString returns for the filter string must appear, ignoring case,
	 * inside at least one list entry, and pieces are not trimmed here. For example, the piece
	 * "rev" is found in ["Review", "Budget"], but the piece "tax" is not, so the method returns
	 * false. An empty list fails any piece.
	 */
	private boolean compareListAndString(String commaSeparatedValue, List<String> list) {
		if(null != commaSeparatedValue && commaSeparatedValue.trim().length() > 0 ) {
			String[] splits = Utils.splitString(commaSeparatedValue);
			for(String val : splits) {
				boolean matchFound = false;
				for(String val2 : list) {
					// The loop keeps scanning after a hit; it only matters whether any entry
					// matched.
					if(val2.toUpperCase().contains(val.toUpperCase())) {
						matchFound = true;
					}
				}
				if(false == matchFound) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	  * Sets exchange api conversation object used 
	  * to get this CFConversation object.
	  */
	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}
	
	/**
	  * Returns exchange api conversation object used 
	  * to create this CFConversation instance.
	  */
	public Conversation getConversation() {
		return conversation;
	}
}
