/*
 * Turns a list of extended folder records into a ten-column query table. populate installs the
 * metadata first, copies the column count and labels from it, then builds one row per record. Each
 * value goes into the slot whose position matches the label order in
 * ExchangeFolderExtendedInfoQueryMetaData. Managed-folder details become a Struct in slot 7. Each
 * permission entry becomes a case-insensitive map built by createStructMap, and the maps are
 * collected into a list in slot 8. Both slots stay null when the record carries no such data.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.FolderPermissionInfo;
import coldfusion.exchange.FolderPermissionLevel;
import coldfusion.exchange.FolderPermissionReadAccess;
import coldfusion.exchange.ManagedFolderInfo;
import coldfusion.exchange.PermissionScope;
import coldfusion.exchange.StandardUser;
import coldfusion.exchange.UserIdInfo;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExchangeFolderExtendedInfoQuery extends QueryTable implements ConnectionConstants
{
   
	/**
	 * Expects every element of resultArray to be an ExchangeFolderExtendedInfo; any other element
	 * type fails at the cast with a ClassCastException.
	 */
	public void populate(ArrayList resultArray)
	{ 
		// meta must be assigned before the next two lines, because col_count and col_names are
		// read from it.
		this.meta = new ExchangeFolderExtendedInfoQueryMetaData(); 
		
		this.col_count = meta.getColumnCount();
		this.col_names = meta.getColumnLabels();
		Object[] colData;
		
		// Null and empty input both give a table with zero rows but with all ten columns still
		// defined.
		if ( ( resultArray == null) ||  (resultArray.size() == 0 ) ) {
			this.row_count = 0;
		} else { 			
			// Reserves room for one row per input element before the rows are added.
			ensureCapacity( resultArray.size() ); 
			for(Iterator iterator = resultArray.iterator(); iterator.hasNext();) {
				ExchangeFolderExtendedInfo folder = (ExchangeFolderExtendedInfo)iterator.next();
			    // Each row gets a new array sized from the metadata. Slots 0 to 9 must follow the
			    // metadata's column order: DisplayName, FolderClass, the three counts, uid,
			    // ParentFolderId, ManagedFolderInfo, Permissions, FolderPath.
			    colData = new Object[col_count];
			    colData[ 0 ] = folder.getDisplayName()  ;
			    colData[ 1 ] = folder.getFolderClass()  ;
			    // The three count slots feed columns that the metadata types as BIGINT.
			    colData[ 2 ] = folder.getChildFolderCount()  ;
			    colData[ 3 ] = folder.getTotalCount()  ;
			    colData[ 4 ] = folder.getUnreadCount()  ;
			    colData[ 5 ] = folder.getId()  ;
			    colData[ 6 ] = folder.getParentFolderId()  ;
			    
			    // When the record has no managed-folder data, slot 7 keeps its default null
			    // instead of holding an empty Struct.
			    ManagedFolderInfo managedFolderInformation = folder.getManagedFolderInformation();
			    if(null != managedFolderInformation){
			    	Struct managedFolderInformationStruct = new Struct();
				    managedFolderInformationStruct.put("CanDelete", managedFolderInformation.getCanDelete());
				    managedFolderInformationStruct.put("CanRenameOrMove", managedFolderInformation.getCanRenameOrMove());
				    managedFolderInformationStruct.put("MustDisplayComment", managedFolderInformation.getMustDisplayComment());
				    managedFolderInformationStruct.put("HasQuota",managedFolderInformation.getHasQuota());
				    managedFolderInformationStruct.put("IsManagedFoldersRoot",managedFolderInformation.getIsManagedFoldersRoot());
				    managedFolderInformationStruct.put("ManagedFolderId",managedFolderInformation.getManagedFolderId());
				    managedFolderInformationStruct.put("Comment",managedFolderInformation.getComment());
				    managedFolderInformationStruct.put("StorageQuota",managedFolderInformation.getStorageQuota());
				    managedFolderInformationStruct.put("FolderSize",managedFolderInformation.getFolderSize());
				    managedFolderInformationStruct.put("HomePage",managedFolderInformation.getHomePage());
				    
				    colData[ 7 ] = managedFolderInformationStruct;  
				    
			    }
			    
			    // A null permission list leaves slot 8 null. An empty list produces an empty List,
			    // so callers can tell "no data" apart from "no entries".
			    List<FolderPermissionInfo> permissions = folder.getPermissions();
			    if(null != permissions){
				    List<CaseInsensitiveMap> list = new ArrayList<CaseInsensitiveMap> ();
				    for (FolderPermissionInfo folderPermissionInfo : permissions) {
				    	CaseInsensitiveMap map = createStructMap(folderPermissionInfo);
				    	list.add(map);
					}
				    colData[8] = list;
			    }
			    // FolderPath sits in slot 9 here, after the two object columns; in the plain
			    // folder query the same column is slot 7.
			    colData[ 9 ]  = folder.getFolderPath();
				
				this.addRow( colData ); 
			}
		}
    }
	
	/**
	 * Flattens one permission entry into a case-insensitive map. Flags are stored as Boolean.
	 * Scope and level values are stored as their toString text. A key is left out entirely, rather
	 * than set to null, when its source value is null.
	 */
	private CaseInsensitiveMap createStructMap(FolderPermissionInfo folderPermissionInfo)
	{
		CaseInsensitiveMap map = new CaseInsensitiveMap();
		map.put(Key.getInstance("CanCreateItems"), Boolean.valueOf(folderPermissionInfo.getCanCreateItems()));
		map.put(Key.getInstance("CanCreateSubFolders"), Boolean.valueOf(folderPermissionInfo.getCanCreateSubFolders()));
		PermissionScope deleteItems = folderPermissionInfo.getDeleteItems();
		if(null != deleteItems )
		  map.put(Key.getInstance("DeleteItems"), deleteItems.toString());
		FolderPermissionLevel dplevel = folderPermissionInfo.getDisplayPermissionLevel();
		if(null != dplevel)
		  map.put(Key.getInstance("DisplayPermissionLevel"), dplevel.toString());
		PermissionScope editItems = folderPermissionInfo.getEditItems();
		if(null != editItems )
		  map.put(Key.getInstance("EditItems"), editItems.toString());
		map.put(Key.getInstance("IsFolderContact"), Boolean.valueOf(folderPermissionInfo.getIsFolderContact()));
		map.put(Key.getInstance("IsFolderOwner"), Boolean.valueOf(folderPermissionInfo.getIsFolderOwner()));
		map.put(Key.getInstance("IsFolderVisible"), Boolean.valueOf(folderPermissionInfo.getIsFolderVisible()));
		FolderPermissionLevel pllevel = folderPermissionInfo.getPermissionLevel();
		if(null != pllevel)
		  map.put(Key.getInstance("PermissionLevel"), pllevel.toString());
		FolderPermissionReadAccess readItems = folderPermissionInfo.getReadItems();
		if(null != readItems )
		  map.put(Key.getInstance("ReadItems"), readItems.toString());
		// User identity fields are flattened into keys prefixed with UserId. UserIdStandardUser is
		// added only when a standard user is present.
		UserIdInfo userId = folderPermissionInfo.getUserId();
		if(null != userId ){
			 map.put(Key.getInstance("UserIdDisplayName"), userId.getDisplayName());
			 map.put(Key.getInstance("UserIdPrimarySmtpAddress"), userId.getPrimarySmtpAddress());
			 map.put(Key.getInstance("UserIdSID"), userId.getSID());
			StandardUser standardUser = userId.getstandardUser();
			if(null != standardUser ){
				map.put(Key.getInstance("UserIdStandardUser"), standardUser.toString());
			}
		}
		return map;
	}
   
}
