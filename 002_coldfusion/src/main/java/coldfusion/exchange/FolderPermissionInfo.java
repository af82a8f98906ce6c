package coldfusion.exchange;

/**
 * One user's permissions on a folder. Booleans default to false and the other fields to null until
 * set. Setters store values as given.
 */
public class FolderPermissionInfo {
    private UserIdInfo userIDInfo;
    private boolean canCreateItems;
    private boolean canCreateSubFolders;
    private boolean isFolderOwner;
    private boolean isFolderVisible;
    private boolean isFolderContact;
    /**
     * Scope of items the user may edit: none, only owned, or all.
     */
    private PermissionScope editItems;
    /**
     * Scope of items the user may delete, using the same values as editItems.
     */
    private PermissionScope deleteItems;
    private FolderPermissionReadAccess readItems;
    /**
     * Kept apart from displayPermissionLevel, which can differ from it, so set each one on its
     * own.
     */
    private FolderPermissionLevel permissionLevel;
    private FolderPermissionLevel displayPermissionLevel;

    /// <summary>
    /// Gets or sets user information.
    /// </summary>
    public UserIdInfo getUserId()  {
        return userIDInfo;
    }

    public void setUserId(UserIdInfo userId) {
        this.userIDInfo = userId;
    }

    /// <summary>
    /// Gets or sets the permission to create items on a folder.
    /// </summary>
    public boolean getCanCreateItems()  {
        return canCreateItems;
    }

    public void setCanCreateItems(boolean canCreateItems) {
        this.canCreateItems = canCreateItems;
    }

   /// <summary>
    /// Gets or sets the permission to create subfolders on a folder.
    /// </summary>
    public boolean getCanCreateSubFolders()  {
        return canCreateSubFolders;
    }

    public void setCanCreateSubFolders(boolean canCreateSubFolders) {
        this.canCreateSubFolders = canCreateSubFolders;
    }

   /// <summary>
    /// Gets or sets the permission to a folder owner.
    /// </summary>
    public boolean getIsFolderOwner()  {
        return isFolderOwner;
    }

    public void setIsFolderOwner(boolean isFolderOwner) {
        this.isFolderOwner = isFolderOwner;
    }

   /// <summary>
    /// Gets or sets the value indicating whether a specified folder is visible to users.
    /// </summary>
    public boolean getIsFolderVisible()  {
        return isFolderVisible;
    }

    public void setIsFolderVisible(boolean isFolderVisible) {
        this.isFolderVisible = isFolderVisible;
    }

   /// <summary>
    /// Gets or sets the value indicating whether a specified folder is contact.
    /// </summary>
    public boolean getIsFolderContact()  {
        return isFolderContact;
    }

    public void setIsFolderContact(boolean isFolderContact) {
        this.isFolderContact = isFolderContact;
    }

   /// <summary>
    /// Gets or sets the permission to edit items on a folder.
    /// </summary>
    public PermissionScope getEditItems()  {
        return editItems;
    }

    public void setEditItems(PermissionScope editItems) {
        this.editItems = editItems;
    }

   /// <summary>
    /// Gets or sets the permission to delete items on a folder.
    /// </summary>
    public PermissionScope getDeleteItems()  {
        return deleteItems;
    }

    public void setDeleteItems(PermissionScope deleteItems) {
        this.deleteItems = deleteItems;
    }

   /// <summary>
    /// Gets or sets permission to read items in a folder.
    /// </summary>
    public FolderPermissionReadAccess getReadItems()  {
        return readItems;
    }

    public void setReadItems(FolderPermissionReadAccess readItems) {
        this.readItems = readItems;
    }

  /// <summary>
    /// Gets or sets permission level.
    /// </summary>
    public FolderPermissionLevel getPermissionLevel()  {
        return permissionLevel;
    }

    public void setPermissionLevel(FolderPermissionLevel permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

  /// <summary>
    /// Gets or sets the display permission level.
    /// </summary>
    public FolderPermissionLevel getDisplayPermissionLevel()  {
        return displayPermissionLevel;
    }

    public void setDisplayPermissionLevel(FolderPermissionLevel displayPermissionLevel) {
        this.displayPermissionLevel = displayPermissionLevel;
    }
}
