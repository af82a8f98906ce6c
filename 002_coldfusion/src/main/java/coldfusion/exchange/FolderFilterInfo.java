/*
 * Describes a folder search: it inherits every folder field and adds a row limit plus from and to
 * bounds for child, total and unread counts.
 */
package coldfusion.exchange;

public class FolderFilterInfo extends ExchangeFolderExtendedInfo {
    /**
     * Public and also reachable through getMaxRows and setMaxRows, so either path changes the same
     * value; it starts at 100.
     */
    public int maxRows = 100; 

    /**
     * All six bounds start at -1 and are stored as given; nothing here checks that a from value is
     * not above its to value, nor rejects negatives.
     */
    private int fromChildFolderCount = -1;
    private int toChildFolderCount = -1;
    private int fromTotalCount = -1;
    private int toTotalCount = -1;
    private int fromUnreadCount = -1;
    private int toUnreadCount = -1;
    
    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

	public void setFromChildFolderCount(int fromChildFolderCount) {
		this.fromChildFolderCount = fromChildFolderCount;
	}

	public void setToChildFolderCount(int toChildFolderCount) {
		this.toChildFolderCount = toChildFolderCount;
	}

	public int getFromChildFolderCount() {
		return fromChildFolderCount;
	}

	public int getToChildFolderCount() {
		return toChildFolderCount;
	}
	
	public void setFromTotalCount(int fromTotalCount) {
	    this.fromTotalCount = fromTotalCount;
	}
	
	public void setToTotalCount(int toTotalCount) {
	    this.toTotalCount = toTotalCount;
	}
	
	public void setFromUnreadCount(int fromUnreadCount) {
	    this.fromUnreadCount = fromUnreadCount;
	}
	
	public void setToUnreadCount(int toUnreadCount) {
	    this.toUnreadCount = toUnreadCount;
	}
	
	public int getFromTotalCount() {
	    return fromTotalCount;
	}
	
	public int getToTotalCount() {
	    return toTotalCount;
	}
	
	public int getFromUnreadCount() {
	    return fromUnreadCount;
	}
	
	public int getToUnreadCount() {
	    return toUnreadCount;
	}
}
