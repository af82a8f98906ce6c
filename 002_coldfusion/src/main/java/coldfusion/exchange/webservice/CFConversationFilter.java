/*
 * Extends CFConversation so that one object carries every criterion CFConversation.matchFilter
 * reads. The inherited fields supply the id, text, Boolean and list criteria through the inherited
 * getters. The fields here add inclusive from/to bounds for message counts, unread counts, sizes
 * and delivery times, each in a plain and a global form. Int bounds start at -1 and date bounds at
 * null, which matchFilter treats as unset. A fresh filter therefore puts no limit on any property,
 * and each setter switches on one check.
 */
package coldfusion.exchange.webservice;

import java.util.Date;

public class CFConversationFilter extends CFConversation {
	
	/**
	 * Starts at 100 until setMaxRows changes it.
	 */
	private int maxRows = 100;
	/**
	 * Setting a bound back to -1 clears it. Any other int, including 0, is enforced as an
	 * inclusive limit. A conversation whose matching field is -1 fails every bound that is set.
	 */
	private int fromMessageCount = -1;
	private int toMessageCount = -1;
	/**
	 * The global bounds are compared with the conversation's global fields, never the plain ones.
	 */
	private int fromGlobalMessageCount = -1;
	private int toGlobalMessageCount = -1;
	private int fromUnreadCount = -1;
	private int toUnreadCount = -1;
	private int fromGlobalUnreadCount = -1;
	private int toGlobalUnreadCount = -1;
	private int fromSize = -1;
	private int toSize = -1;
	private int fromGlobalSize = -1;
	private int toGlobalSize = -1;
	/**
	 * A null date bound is unset. Once it is set, a conversation with no date of that kind no
	 * longer matches.
	 */
	private Date fromLastDeliveryTime = null;
	private Date toLastDeliveryTime = null;
	private Date fromGlobalLastDeliveryTime = null;
	private Date toGlobalLastDeliveryTime = null;
	
	public int getMaxRows() {
		return maxRows;
	}
	
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
	
	public int getFromMessageCount() {
		return fromMessageCount;
	}
	
	public void setFromMessageCount(int fromMessageCount) {
		this.fromMessageCount = fromMessageCount;
	}
	
	public int getToMessageCount() {
		return toMessageCount;
	}
	
	public void setToMessageCount(int toMessageCount) {
		this.toMessageCount = toMessageCount;
	}
	
	public int getFromGlobalMessageCount() {
		return fromGlobalMessageCount;
	}
	
	public void setFromGlobalMessageCount(int fromGlobalMessageCount) {
		this.fromGlobalMessageCount = fromGlobalMessageCount;
	}
	
	public int getToGlobalMessageCount() {
		return toGlobalMessageCount;
	}
	
	public void setToGlobalMessageCount(int toGlobalMessageCount) {
		this.toGlobalMessageCount = toGlobalMessageCount;
	}
	
	public int getFromUnreadCount() {
		return fromUnreadCount;
	}
	
	public void setFromUnreadCount(int fromUnreadCount) {
		this.fromUnreadCount = fromUnreadCount;
	}
	
	public int getToUnreadCount() {
		return toUnreadCount;
	}
	
	public void setToUnreadCount(int toUnreadCount) {
		this.toUnreadCount = toUnreadCount;
	}
	
	public int getFromGlobalUnreadCount() {
		return fromGlobalUnreadCount;
	}
	
	public void setFromGlobalUnreadCount(int fromGlobalUnreadCount) {
		this.fromGlobalUnreadCount = fromGlobalUnreadCount;
	}
	
	public int getToGlobalUnreadCount() {
		return toGlobalUnreadCount;
	}
	
	public void setToGlobalUnreadCount(int toGlobalUnreadCount) {
		this.toGlobalUnreadCount = toGlobalUnreadCount;
	}
	
	public int getFromSize() {
		return fromSize;
	}
	
	public void setFromSize(int fromSize) {
		this.fromSize = fromSize;
	}
	
	public int getToSize() {
		return toSize;
	}
	
	public void setToSize(int toSize) {
		this.toSize = toSize;
	}
	
	public int getFromGlobalSize() {
		return fromGlobalSize;
	}
	
	public void setFromGlobalSize(int fromGlobalSize) {
		this.fromGlobalSize = fromGlobalSize;
	}
	
	public int getToGlobalSize() {
		return toGlobalSize;
	}
	
	public void setToGlobalSize(int toGlobalSize) {
		this.toGlobalSize = toGlobalSize;
	}
	
	public Date getFromLastDeliveryTime() {
		return fromLastDeliveryTime;
	}
	
	public void setFromLastDeliveryTime(Date fromLastDeliveryTime) {
		this.fromLastDeliveryTime = fromLastDeliveryTime;
	}
	
	public Date getToLastDeliveryTime() {
		return toLastDeliveryTime;
	}
	
	public void setToLastDeliveryTime(Date toLastDeliveryTime) {
		this.toLastDeliveryTime = toLastDeliveryTime;
	}
	
	public Date getFromGlobalLastDeliveryTime() {
		return fromGlobalLastDeliveryTime;
	}
	
	public void setFromGlobalLastDeliveryTime(Date fromGlobalLastDeliveryTime) {
		this.fromGlobalLastDeliveryTime = fromGlobalLastDeliveryTime;
	}
	
	public Date getToGlobalLastDeliveryTime() {
		return toGlobalLastDeliveryTime;
	}
	
	public void setToGlobalLastDeliveryTime(Date toGlobalLastDeliveryTime) {
		this.toGlobalLastDeliveryTime = toGlobalLastDeliveryTime;
	}
	
}
