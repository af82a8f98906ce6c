/*
 * Implements a JSP tag that runs one action on Exchange conversations: get, copy, move,
 * setReadState or delete. The attribute setters check and store the folder ids, the conversation
 * uid, the delete type and the read flag. Nested filter tags call addFilter with a criterion name
 * and a map of values, and each accepted criterion is written into the shared
 * CFConversationFilter. doStartTag lets the body run before doEndTag, which hands this whole tag
 * to the ConversationTagHelper method chosen by the action. release then installs a fresh filter,
 * so a reused instance starts with no criteria.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.DeleteType;
import coldfusion.exchange.webservice.CFConversationFilter;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.Date;
import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ExchangeConversationTag extends ExchangeTag implements ExchangeFilterable, ConversationConstants {

	//actions
	private static final String action_getConversations = "get";
	/**
	 * doEndTag compares action names case-insensitively, so "GET" or "Copy" also match. The delete
	 * action has no constant here; it is matched by the literal "delete".
	 */
	private static final String action_copy = "copy";
	private static final String action_move = "move";
	private static final String action_setReadState = "setReadState";
	//valid filter attributes
	private static HashMap<String,String> validFilterAttributes = new HashMap<String,String>();
	/**
	 * Collects every criterion that addFilter accepts between doStartTag and doEndTag. release
	 * replaces it with a new, empty filter.
	 */
	private CFConversationFilter filterInfo = new CFConversationFilter();
	/**
	 * Each of these ids is only stored by its setter after a check that it is neither null nor
	 * blank.
	 */
	private String folderId;
	private String uid;
	private String destinationFolderId;
	/**
	 * This is the delete type used when the tag sets no deletetype attribute.
	 */
	private DeleteType deleteType = DeleteType.MoveToDeletedItems;
	/**
	 * Stays false unless setIsRead is called, so a tag without isRead gives false.
	 */
	private boolean isRead;
	private String conversationFolderId;

	
	//Populate all the filters supported by CFEXCHANGECONVERSATION
	static {
		// The map is filled once for the class and shared by every instance. Each key is an
		// upper-cased name mapped to itself.
		validFilterAttributes.put("Categories".toUpperCase(), "Categories".toUpperCase());
		validFilterAttributes.put("FlagStatus".toUpperCase(), "FlagStatus".toUpperCase());
		validFilterAttributes.put("GlobalCategories".toUpperCase(), "GlobalCategories".toUpperCase());
		validFilterAttributes.put("GlobalFlagStatus".toUpperCase(), "GlobalFlagStatus".toUpperCase());
		validFilterAttributes.put("GlobalHasAttachments".toUpperCase(), "GlobalHasAttachments".toUpperCase());
		validFilterAttributes.put("GlobalImportance".toUpperCase(), "GlobalImportance".toUpperCase());
		validFilterAttributes.put("GlobalItemClasses".toUpperCase(), "GlobalItemClasses".toUpperCase());
		validFilterAttributes.put("GlobalItemIds".toUpperCase(), "GlobalItemIds".toUpperCase());
		validFilterAttributes.put("GlobalLastDeliveryTime".toUpperCase(), "GlobalLastDeliveryTime".toUpperCase());
		validFilterAttributes.put("GlobalMessageCount".toUpperCase(), "GlobalMessageCount".toUpperCase());
		validFilterAttributes.put("GlobalSize".toUpperCase(), "GlobalSize".toUpperCase());
		validFilterAttributes.put("GlobalUniqueRecipients".toUpperCase(), "GlobalUniqueRecipients".toUpperCase());
		validFilterAttributes.put("GlobalUniqueSenders".toUpperCase(), "GlobalUniqueSenders".toUpperCase());
		validFilterAttributes.put("GlobalUniqueUnreadSenders".toUpperCase(), "GlobalUniqueUnreadSenders".toUpperCase());
		validFilterAttributes.put("GlobalUnreadCount".toUpperCase(), "GlobalUnreadCount".toUpperCase());
		validFilterAttributes.put("hasAttachments".toUpperCase(), "hasAttachments".toUpperCase());
		validFilterAttributes.put("Importance".toUpperCase(), "Importance".toUpperCase());
		validFilterAttributes.put("ItemClasses".toUpperCase(), "ItemClasses".toUpperCase());
		validFilterAttributes.put("ItemIds".toUpperCase(), "ItemIds".toUpperCase());
		validFilterAttributes.put("LastDeliveryTime".toUpperCase(), "LastDeliveryTime".toUpperCase());
		validFilterAttributes.put("MessageCount".toUpperCase(), "MessageCount".toUpperCase());
		validFilterAttributes.put("Size".toUpperCase(), "Size".toUpperCase());
		validFilterAttributes.put("Topic".toUpperCase(), "Topic".toUpperCase());
		validFilterAttributes.put("UniqueRecipients".toUpperCase(), "UniqueRecipients".toUpperCase());
		validFilterAttributes.put("UniqueSenders".toUpperCase(), "UniqueSenders".toUpperCase());
		validFilterAttributes.put("UniqueUnreadSenders".toUpperCase(), "UniqueUnreadSenders".toUpperCase());
		validFilterAttributes.put("UnreadCount".toUpperCase(), "UnreadCount".toUpperCase());
		validFilterAttributes.put("value".toUpperCase(), "value".toUpperCase());
		validFilterAttributes.put("from".toUpperCase(), "from".toUpperCase());
		validFilterAttributes.put("to".toUpperCase(), "to".toUpperCase());
		validFilterAttributes.put("uid".toUpperCase(), "uid".toUpperCase());
		validFilterAttributes.put("MaxRows".toUpperCase(), "MaxRows".toUpperCase());
	}
	
	@Override
	public void addFilter(String attribName, HashMap values) {
		// Names that are in the set but have no branch below, such as value, from, to and uid,
		// pass this check and leave the filter unchanged.
		if(!isValidAttributeKey(attribName, validFilterAttributes)) {
			ExchangeExceptions.throwInvalidFilterAttributeKeyException(attribName, "cfexchangeconversation");
		}
		// Single-valued criteria read only the "value" entry. The range criteria below read "from"
		// and "to", and use "value" only to tell a misused attribute from a missing one.
		Object value = values.get("value");
		boolean isStringValue = value instanceof String;
		// Branch names are compared with equalsIgnoreCase, so "maxrows" takes the same path as
		// "MaxRows".
		if(attribName.equalsIgnoreCase("MaxRows")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			int maxRows = castInt(value, "MaxRows");
			// -1 is allowed as a special value, and every other number below 1 is rejected. For
			// example "25" gives 25 and "-1" is stored as -1, while "0" and "-5" are reported.
			if(maxRows <= 0 && maxRows != -1) {
				ExchangeExceptions.throwNonPositiveValueException("MaxRows");
			}
			this.filterInfo.setMaxRows(maxRows);
		}
		else if(attribName.equalsIgnoreCase("Categories")) {
			if(!isStringValue){
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setCategories(value.toString());
		}
		else if(attribName.equalsIgnoreCase("FlagStatus")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			// The flag status must be one of flagged, notflagged or complete, in any letter case,
			// before it is stored.
			if(!validateFlagStatus(value.toString())) {
				ExchangeExceptions.throwInvalidFlagStatusException("FlagStatus");
			}
			this.filterInfo.setFlagStatus(value.toString());
		}
		else if(attribName.equalsIgnoreCase("GlobalCategories")) {
			if(!isStringValue){
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setGlobalCategories(value.toString());
		}
		else if(attribName.equalsIgnoreCase("GlobalFlagStatus")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			if(!validateFlagStatus(value.toString())) {
				ExchangeExceptions.throwInvalidFlagStatusException("FlagStatus");
			}
			this.filterInfo.setGlobalFlagStatus(value.toString());
		}
		else if(attribName.equalsIgnoreCase("GlobalHasAttachments")) {
			// Unlike most branches, there is no String check here. castBoolean alone converts the
			// value and reports bad input.
			this.filterInfo.setGlobalHasAttachments(castBoolean(value, "GlobalHasAttachments"));
		}
		else if(attribName.equalsIgnoreCase("GlobalImportance")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			// The importance text goes through the shared validateImportance check before it is
			// stored unchanged.
			if(!validateImportance(value.toString())) {
				ExchangeExceptions.throwInvalidImportanceException("GlobalImportance");
			}
			this.filterInfo.setGlobalImportance(value.toString());
		}
		else if(attribName.equalsIgnoreCase("GlobalItemClasses")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setGlobalItemClasses(value.toString());
		}
		else if(attribName.equalsIgnoreCase("GlobalItemIds")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setGlobalItemIds(value.toString());
		}
		else if(attribName.equalsIgnoreCase("GlobalUniqueRecipients")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setGlobalUniqueRecipients(value.toString());
		}
		else if(attribName.equalsIgnoreCase("GlobalUniqueSenders")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setGlobalUniqueSenders(value.toString());
		}
		else if (attribName.equalsIgnoreCase("GlobalUniqueUnreadSenders")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setGlobalUniqueUnreadSenders(value.toString());
		}
		else if (attribName.equalsIgnoreCase("hasAttachments")) {
			this.filterInfo.setHasAttachments(castBoolean(value, "hasAttachments"));
		}
		else if (attribName.equalsIgnoreCase("Importance")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			if(!validateImportance(value.toString())) {
				ExchangeExceptions.throwInvalidImportanceException("Importance");
			}
			this.filterInfo.setImportance(value.toString());
		}
		else if (attribName.equalsIgnoreCase("ItemClasses")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setItemClasses(value.toString());
		}
		else if (attribName.equalsIgnoreCase("ItemIds")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setItemIds(value.toString());
		}
		else if (attribName.equalsIgnoreCase("Topic")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setTopic(value.toString());
		}
		else if(attribName.equalsIgnoreCase("UniqueRecipients")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setUniqueRecipients(value.toString());
		}
		else if(attribName.equalsIgnoreCase("UniqueSenders")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setUniqueSenders(value.toString());
		}
		else if(attribName.equalsIgnoreCase("UniqueUnreadSenders")) {
			if(!isStringValue) {
				ExchangeExceptions.throwInvalidStringValueException(attribName);
			}
			this.filterInfo.setUniqueUnreadSenders(value.toString());
		}
		else if (attribName.equalsIgnoreCase("GlobalLastDeliveryTime")) {
			// A null date means that bound was not given. Either bound alone is enough to build an
			// open-ended range.
			Date fromDate = null;
			Date toDate = null;

			if(values.containsKey("from")) {
				fromDate = castDate(values.get("from"), "from");
			}
			if(values.containsKey("to")) {
				toDate = castDate(values.get("to"), "to");
			}
			// Equal from and to dates pass, because only a to date strictly earlier than the from
			// date is reported.
			if(fromDate != null && toDate!= null && toDate.compareTo(fromDate) < 0) {
				ExchangeExceptions.throwInvalidStartEndTimeException();
			}
			//Neither from nor to was given.
			if(fromDate == null && toDate == null) {
				// A plain value with no from or to gets its own date-specific error. Giving
				// nothing at all is reported as an invalid GlobalLastDeliveryTime value.
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
				}
				ExchangeExceptions.throwInvalidAttributeValueException("GlobalLastDeliveryTime");
			}
			else {
				// One of these dates may be null here. For example, from alone stores a start date
				// and a null end date.
				this.filterInfo.setFromGlobalLastDeliveryTime(fromDate);
				this.filterInfo.setToGlobalLastDeliveryTime(toDate);
			}
		}
		else if (attribName.equalsIgnoreCase("GlobalMessageCount")) {
			// -1 marks a bound that was not given. Values given by the caller can never be -1,
			// because any negative value is reported below.
			int from = -1;
			int to = -1;
			if(values.containsKey("from")) {
				from = castInt(values.get("from"), "from");
				// Zero passes this check and only negative values are reported. For example from=0
				// is stored as 0.
				if(from < 0) {
					ExchangeExceptions.throwNonPositiveValueException("GlobalMessageCount");
				}
			}
			if(values.containsKey("to")) {
				to = castInt(values.get("to"), "to");
				if(to < 0) {
					ExchangeExceptions.throwNonPositiveValueException("GlobalMessageCount");
				}
			}
			// An absent from (-1) never exceeds to, so to alone is accepted. For example from=10,
			// to=5 is reported, while from=5, to=10 or to=5 alone is stored.
			if(to != -1 && from > to) {
				ExchangeExceptions.throwInvalidAttributeValueException("GlobalMessageCount");
			}
			// When neither bound is given, a bare value is reported as an invalid filter key for
			// this tag. No value at all is reported as an invalid attribute value.
			if(from == -1 && to == -1) {
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributeKeyException("GlobalMessageCount", "cfexchangeconversation");
				}
				ExchangeExceptions.throwInvalidAttributeValueException("GlobalMessageCount");
			}
			else {
				// A -1 may be stored on either side, meaning that bound is open.
				this.filterInfo.setFromGlobalMessageCount(from);
				this.filterInfo.setToGlobalMessageCount(to);
			}
		}
		else if (attribName.equalsIgnoreCase("GlobalSize")) {
			// Uses the same -1 sentinel, the same non-negative check and the same
			// from-not-above-to rule as GlobalMessageCount, but writes to the GlobalSize fields.
			int from = -1;
			int to = -1;
			if(values.containsKey("from")) {
				from = castInt(values.get("from"), "from");
				if(from < 0) {
					ExchangeExceptions.throwNonPositiveValueException("GlobalSize");
				}
			}
			if(values.containsKey("to")) {
				to = castInt(values.get("to"), "to");
				if(to < 0) {
					ExchangeExceptions.throwNonPositiveValueException("GlobalSize");
				}
			}
			if(to != -1 && from > to) {
				ExchangeExceptions.throwInvalidAttributeValueException("GlobalSize");
			}
			if(from == -1 && to == -1) {
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributeKeyException("GlobalSize", "cfexchangeconversation");
				}
				ExchangeExceptions.throwInvalidAttributeValueException("GlobalSize");
			}
			else {
				this.filterInfo.setFromGlobalSize(from);
				this.filterInfo.setToGlobalSize(to);
			}
		}
		else if (attribName.equalsIgnoreCase("GlobalUnreadCount")) {
			// Follows the same range rules as the other counts. For example to=3 alone stores from
			// -1 and to 3.
			int from = -1;
			int to = -1;
			if(values.containsKey("from")) {
				from = castInt(values.get("from"), "from");
				if(from < 0) {
					ExchangeExceptions.throwNonPositiveValueException("GlobalUnreadCount");
				}
			}
			if(values.containsKey("to")) {
				to = castInt(values.get("to"), "to");
				if(to < 0) {
					ExchangeExceptions.throwNonPositiveValueException("GlobalUnreadCount");
				}
			}
			if(to != -1 && from > to) {
				ExchangeExceptions.throwInvalidAttributeValueException("GlobalUnreadCount");
			}
			if(from == -1 && to == -1) {
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributeKeyException("GlobalUnreadCount", "cfexchangeconversation");
				}
				ExchangeExceptions.throwInvalidAttributeValueException("GlobalUnreadCount");
			}
			else {
				this.filterInfo.setFromGlobalUnreadCount(from);
				this.filterInfo.setToGlobalUnreadCount(to);
			}
		}
		else if (attribName.equalsIgnoreCase("LastDeliveryTime")) {
			// Matches the GlobalLastDeliveryTime branch, but stores its dates in the per-folder
			// LastDeliveryTime fields.
			Date fromDate = null;
			Date toDate = null;
			if(values.containsKey("from")) {
				fromDate = castDate(values.get("from"), "from");
			}
			if(values.containsKey("to")) {
				toDate = castDate(values.get("to"), "to");
			}
			if(fromDate != null && toDate!= null && toDate.compareTo(fromDate) < 0) {
				ExchangeExceptions.throwInvalidStartEndTimeException();
			}
			//Neither from nor to was given.
			if(fromDate == null && toDate == null) {
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
				}
				ExchangeExceptions.throwInvalidAttributeValueException("LastDeliveryTime");
			}
			else {
				this.filterInfo.setFromLastDeliveryTime(fromDate);
				this.filterInfo.setToLastDeliveryTime(toDate);
			}
		}
		else if (attribName.equalsIgnoreCase("MessageCount")) {
			// Reads from and to as integers, with -1 when absent. A negative bound or from greater
			// than to is reported before anything is stored.
			int from = -1;
			int to = -1;
			if(values.containsKey("from")) {
				from = castInt(values.get("from"), "from");
				if(from < 0) {
					ExchangeExceptions.throwNonPositiveValueException("MessageCount");
				}
			}
			if(values.containsKey("to")) {
				to = castInt(values.get("to"), "to");
				if(to < 0) {
					ExchangeExceptions.throwNonPositiveValueException("MessageCount");
				}
			}
			if(to != -1 && from > to) {
				ExchangeExceptions.throwInvalidAttributeValueException("MessageCount");
			}
			if(from == -1 && to == -1) {
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributeKeyException("MessageCount", "cfexchangeconversation");
				}
				ExchangeExceptions.throwInvalidAttributeValueException("MessageCount");
			}
			else {
				this.filterInfo.setFromMessageCount(from);
				this.filterInfo.setToMessageCount(to);
			}
		}
		else if (attribName.equalsIgnoreCase("Size")) {
			// Follows the same range rules as MessageCount.
			int from = -1;
			int to = -1;
			if(values.containsKey("from")) {
				from = castInt(values.get("from"), "from");
				if(from < 0) {
					ExchangeExceptions.throwNonPositiveValueException("Size");
				}
			}
			if(values.containsKey("to")) {
				to = castInt(values.get("to"), "to");
				if(to < 0) {
					ExchangeExceptions.throwNonPositiveValueException("Size");
				}
			}
			if(to != -1 && from > to) {
				ExchangeExceptions.throwInvalidAttributeValueException("Size");
			}
			if(from == -1 && to == -1) {
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributeKeyException("Size", "cfexchangeconversation");
				}
				ExchangeExceptions.throwInvalidAttributeValueException("Size");
			}
			else {
				// The lower bound goes to setSize and the upper bound to setToSize, either of
				// which may be -1.
				this.filterInfo.setSize(from);
				this.filterInfo.setToSize(to);
			}
		}
		else if (attribName.equalsIgnoreCase("UnreadCount")) {
			// Follows the same range rules as MessageCount. The lower bound goes to setUnreadCount
			// and the upper bound to setToUnreadCount.
			int from = -1;
			int to = -1;
			if(values.containsKey("from")) {
				from = castInt(values.get("from"), "from");
				if(from < 0) {
					ExchangeExceptions.throwNonPositiveValueException("UnreadCount");
				}
			}
			if(values.containsKey("to")) {
				to = castInt(values.get("to"), "to");
				if(to < 0) {
					ExchangeExceptions.throwNonPositiveValueException("UnreadCount");
				}
			}
			if(to != -1 && from > to) {
				ExchangeExceptions.throwInvalidAttributeValueException("UnreadCount");
			}
			if(from == -1 && to == -1) {
				if(value != null) {
					ExchangeExceptions.throwInvalidFilterAttributeKeyException("UnreadCount", "cfexchangeconversation");
				}
				ExchangeExceptions.throwInvalidAttributeValueException("UnreadCount");
			}
			else {
				this.filterInfo.setUnreadCount(from);
				this.filterInfo.setToUnreadCount(to);
			}
		}
	}
	
	private boolean validateFlagStatus(String flagStatus) {
		// This check is case-insensitive, so "Flagged" returns true and any other word, such as
		// "cleared", returns false.
		if(!flagStatus.equalsIgnoreCase("flagged") && !flagStatus.equalsIgnoreCase("notflagged") &&
				!flagStatus.equalsIgnoreCase("complete")) {
			return false;
		}
		return true;
	}
	
	/**
	 * These are package-private accessors that give classes in this package the inherited page
	 * context and the collected filter for this tag.
	 */
	PageContext getPageContext() {
		return this.pageContext;
	}
	
	CFConversationFilter getFilterInfo() {
		return this.filterInfo;
	}
	
	@Override
	public int doStartTag() throws JspException {
		// The parent tag's start handling runs first, then onTagStart.
		super.doStartTag();
		onTagStart();
		// Returning EVAL_BODY_INCLUDE makes the container evaluate the tag body, so nested tags
		// can call addFilter before doEndTag reads filterInfo.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		super.doEndTag();
		// Only one action runs per tag. An action that matches no branch calls no helper, but
		// still reaches release and onTagEnd.
		if(action.equalsIgnoreCase(action_getConversations)) {
			// Only the get action needs name, and it is checked before the helper is called.
			if(getName() == null) {
				throw new RequiredAttributesException(getTagPublicName(), "name");
			}
			ConversationTagHelper.getConversations(this);
		}
		else if (action.equalsIgnoreCase(action_copy)) {
			ConversationTagHelper.copy(this);
		}
		else if (action.equalsIgnoreCase(action_move)) {
			ConversationTagHelper.move(this);
		}
		else if (action.equalsIgnoreCase(action_setReadState)) {
			ConversationTagHelper.setReadState(this);
		}
		else if (action.equalsIgnoreCase("delete")) {
			ConversationTagHelper.delete(this);
		}
		// release runs after the helper has used filterInfo, so any criteria added in this tag's
		// body are gone by the time onTagEnd runs.
		this.release();
		onTagEnd();
		return EVAL_PAGE;
	}
	
	@Override
	public void release() {
		super.release();
		// Installing a new filter object means a later use of this same instance cannot see
		// criteria left over from the last one.
		this.filterInfo = new CFConversationFilter();
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		// Null, empty and whitespace-only ids are reported. Any other string is stored as given,
		// without trimming.
		if(folderId == null || folderId.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("folderId");
		}
		this.folderId = folderId;
	}

	public String getConversationId() {
		return uid;
	}

	@Override
	public void setUid(String uid) {
		// The uid is checked in the same way as the folder id. It is returned later through
		// getConversationId.
		if(uid == null || uid.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("uid");
		}
		this.uid = uid;
	}

	public String getDestinationFolderId() {
		return destinationFolderId;
	}

	public void setDestinationFolderId(String destinationFolderId) {
		if(destinationFolderId == null || destinationFolderId.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("destinationFolderId");
		}
		this.destinationFolderId = destinationFolderId;
	}

	public void setDeleteType(String deleteType) {
		if(deleteType == null || deleteType.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("deletetype");
		}
		// Blank input is reported first, and the text is then mapped to a DeleteType by
		// stringToDeleteType.
		this.deleteType = stringToDeleteType(deleteType);
	}
	
	private DeleteType stringToDeleteType(String deleteType) {
		// Matches the input against each constant's toString with equalsIgnoreCase, so
		// "harddelete" gives HardDelete.
		if (deleteType.equalsIgnoreCase(DeleteType.HardDelete.toString())) {
			return DeleteType.HardDelete;
		} else if (deleteType.equalsIgnoreCase(DeleteType.SoftDelete.toString())) {
			return DeleteType.SoftDelete;
		} else if (deleteType.equalsIgnoreCase(DeleteType.MoveToDeletedItems.toString())) {
			return DeleteType.MoveToDeletedItems;
		}
		else {
			ExchangeExceptions.throwInvalidAttributeValueException("deletetype");
			// The unknown value has already been reported. This return exists only because the
			// method must return a value on every path.
			return null;
		}
	}

	public DeleteType getDeleteType() {
		return this.deleteType;
	}
	
	public void setIsRead(String isRead) {
		if(isRead == null || isRead.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("isRead");
		}
		// A blank isRead is reported here. Any other string is left to castBoolean, which turns it
		// into the stored boolean.
		this.isRead = castBoolean(isRead, "isRead");
	}
	
	public boolean isRead() {
		return isRead;
	}
}
