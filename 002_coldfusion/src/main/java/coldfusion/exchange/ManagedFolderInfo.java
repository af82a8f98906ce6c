/*
 * Carries the managed-folder properties held by an extended folder: delete and rename rights,
 * comment display, quota flag, root flag, id, comment, storage quota, size and home page.
 */
package coldfusion.exchange;

public class ManagedFolderInfo {
    /**
     * Every field is a wrapper type or String, so each getter returns null until its setter runs,
     * and unboxing an unset Boolean or Integer into boolean or int throws NullPointerException.
     */
    private Boolean canDelete;
    private Boolean canRenameOrMove;
    private Boolean mustDisplayComment;
    private Boolean hasQuota;
    private Boolean isManagedFoldersRoot;
    private String managedFolderId;
    private String comment;
    private Integer storageQuota;
    private Integer folderSize;
    private String homePage;

    public Boolean getCanDelete() {
	return canDelete;
    }

    public Boolean getCanRenameOrMove() {
	return canRenameOrMove;
    }

    public Boolean getMustDisplayComment() {
	return mustDisplayComment;
    }

    public Boolean getHasQuota() {
	return hasQuota;
    }

    public Boolean getIsManagedFoldersRoot() {
	return isManagedFoldersRoot;
    }

    public String getManagedFolderId() {
	return managedFolderId;
    }

    public String getComment() {
	return comment;
    }

    public Integer getStorageQuota() {
	return storageQuota;
    }

    public Integer getFolderSize() {
	return folderSize;
    }

    public String getHomePage() {
	return homePage;
    }

    /**
     * Setters store their argument without checks, so passing null clears a value back to unset.
     */
    public void setCanDelete(Boolean canDelete) {
	this.canDelete = canDelete;
    }

    public void setCanRenameOrMove(Boolean canRenameOrMove) {
	this.canRenameOrMove = canRenameOrMove;
    }

    public void setHasQuota(Boolean hasQuota) {
	this.hasQuota = hasQuota;
    }

    public void setIsManagedFoldersRoot(Boolean isManagedFoldersRoot) {
	this.isManagedFoldersRoot = isManagedFoldersRoot;
    }

    public void setMustDisplayComment(Boolean mustDisplayComment) {
	this.mustDisplayComment = mustDisplayComment;
    }

    public void setComment(String comment) {
	this.comment = comment;
    }

    public void setFolderSize(Integer size) {
	this.folderSize = size;
    }

    public void setManagedFolderId(String id) {
	this.managedFolderId = id;
    }

    public void setHomePage(String page) {
	this.homePage = page;
    }

    public void setStorageQuota(Integer storageQuota) {
	this.storageQuota = storageQuota;
    }

}
