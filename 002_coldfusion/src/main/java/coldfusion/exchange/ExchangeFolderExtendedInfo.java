/*
 * Extends the folder data with managed-folder details, effective rights and a list of permission
 * entries, each stored and returned by reference without checks.
 */
package coldfusion.exchange;

import java.util.List;

public class ExchangeFolderExtendedInfo extends ExchangeFolder
{
    private ManagedFolderInfo managedFolderInformation;
    private EffectiveRights effectiveRights;
    private List<FolderPermissionInfo> folderPermissionInfoList;

    public ManagedFolderInfo getManagedFolderInformation()
    {
        return this.managedFolderInformation;
    }

    public EffectiveRights getEffectiveRights()
    {
        return this.effectiveRights;
    }

    public List<FolderPermissionInfo> getPermissions()
    {
        return this.folderPermissionInfoList;
    }

    public void setEffectiveRights(EffectiveRights effectiveRights)
    {
        this.effectiveRights = effectiveRights;
    }

    public void setManagedFolderInformation(ManagedFolderInfo managedFolderInformation) {
        this.managedFolderInformation = managedFolderInformation;
    }

    /**
     * Keeps the list passed in, so later changes to it show through getPermissions.
     */
    public void setPermissions(List<FolderPermissionInfo> folderPermissions) {
      this.folderPermissionInfoList = folderPermissions;
    }
}
