/*
 * Holds one mail folder's properties as plain fields: ids, display name, folder class, counts,
 * path and two flags. childFolderCount and totalCount start at -1 while unreadCount starts at 0,
 * and the two text setters trim their input. The static stringToEffectiveRights turns a rights
 * name into an EffectiveRights constant.
 */
package coldfusion.exchange;

public class ExchangeFolder 
{    
    private String folderId;
    private String parentFolderId;
    /**
     * Stays -1 until setChildFolderCount runs, which a caller can tell apart from a real count of
     * zero; totalCount starts the same way, but unreadCount starts at 0.
     */
    private int childFolderCount = -1;
    private String dipslayName;
    private String folderClass;
    private int totalCount = -1;
    private int unreadCount;
    private boolean isNew;
    private boolean dirty;
    private String folderPath;
    
    public String getId()
    {
        return this.folderId;
    }
    
    public String getParentFolderId()
    {
        return this.parentFolderId;
    }
    
    public int getChildFolderCount()
    {
        return this.childFolderCount;
    }

    public String getDisplayName()
    {
        return this.dipslayName;
    }
    
    /**
     * A null value is ignored and the earlier name kept; otherwise leading and trailing whitespace
     * is removed, so "  Inbox " is stored as "Inbox".
     */
    public void setDisplayName(String value)
    {
        if(null != value)  // guards against a NullPointerException on trim
        {
          this.dipslayName = value.trim(); 
        }
    }

    public String getFolderClass()
    {
        return this.folderClass;        
    }
    
    /**
     * Same rule as setDisplayName: null leaves the old class in place, and other values are stored
     * trimmed.
     */
    public void setFolderClass(String value)
    {
        if(null != value)  // guards against a NullPointerException on trim
        {
          this.folderClass = value.trim(); 
        }
    }

    public int getTotalCount()
    {
        return this.totalCount;        
    }
    
    public int getUnreadCount()
    {
        return this.unreadCount;        
    }
        
    public boolean isNew()
    {
        return this.isNew;        
    }
    
    public boolean isDirty()
    {
        return this.dirty;     
    }
    
    public String getFolderPath() {
	return this.folderPath; 
    }
    
    public void setChildFolderCount(int childFolderCount)
    {
        this.childFolderCount = childFolderCount;
    }
    
    /**
     * Stored as given, with no trim or null check, unlike the display name and folder class.
     */
    public void setId(String id)
    {
        this.folderId = id;
    }

    public void setParentFolderId(String parentFolderId)
    {
        this.parentFolderId = parentFolderId;
    }
    
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
    }
    
    public void setUnreadCount(int unreadCount)
    {
        this.unreadCount = unreadCount;
    }
    
    public void setFolderPath(String folderPath) {
	this.folderPath = folderPath;
    }
    
	/**
	 * Compares s with each EffectiveRights constant's toString(), ignoring case and in a fixed
	 * order, and returns the first match. It returns null when nothing matches, including when s
	 * is null, since equalsIgnoreCase returns false for null.
	 */
	public static EffectiveRights stringToEffectiveRights(String s)
	{
		if(EffectiveRights.CreateAssociated.toString().equalsIgnoreCase(s))
			return EffectiveRights.CreateAssociated;
		if(EffectiveRights.CreateContents.toString().equalsIgnoreCase(s))
			return EffectiveRights.CreateContents;
		if(EffectiveRights.CreateHierarchy.toString().equalsIgnoreCase(s))
			return EffectiveRights.CreateHierarchy;
		if(EffectiveRights.Delete.toString().equalsIgnoreCase(s))
			return EffectiveRights.Delete;
		if(EffectiveRights.Modify.toString().equalsIgnoreCase(s))
			return EffectiveRights.Modify;
		if(EffectiveRights.None.toString().equalsIgnoreCase(s))
			return EffectiveRights.None;
		if(EffectiveRights.Read.toString().equalsIgnoreCase(s))
			return EffectiveRights.Read;
		if(EffectiveRights.ViewPrivateItems.toString().equalsIgnoreCase(s))
			return EffectiveRights.ViewPrivateItems;
		else return null;
	}		
}
