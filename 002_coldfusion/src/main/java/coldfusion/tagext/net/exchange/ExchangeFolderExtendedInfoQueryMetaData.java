/*
 * Defines the ten result columns of the extended folder-info query as three parallel static
 * arrays: labels, JDBC type codes, and type names. The constructor installs these arrays into the
 * inherited metadata fields. The column order must match the slot indexes that
 * ExchangeFolderExtendedInfoQuery.populate writes. All three arrays must keep the same length,
 * because column_count is taken from colNames alone.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class ExchangeFolderExtendedInfoQueryMetaData extends QueryTableMetaData implements FolderConstants
{

    private static String[] colNames = {
        "DisplayName",
        "FolderClass",
        "ChildFolderCount",
        "TotalCount",
        "UnreadCount",
        "uid",
        "ParentFolderId",
        "ManagedFolderInfo",
        "Permissions",
        "FolderPath"
    };

    /**
     * Struct and List values go in the two JAVA_OBJECT columns; the counts are BIGINT.
     */
    private static int[] colTypes = {
        Types.VARCHAR, // DisplayName
        Types.VARCHAR, // FolderClass
        Types.BIGINT,  // ChildFolderCount 
        Types.BIGINT,  // TotalCount 
        Types.BIGINT,  // UnreadCount
        Types.VARCHAR, // Uid 
        Types.VARCHAR, // ParentFolderId 
        Types.JAVA_OBJECT, // ManagedFolderInfo
        Types.JAVA_OBJECT,  // Permissions
        Types.VARCHAR  // FolderPath
    };

    private static String[] colTypeNames = {
        "VARCHAR", // DisplayName
        "VARCHAR", // FolderClass
        "BIGINT", // ChildFolderCount
        "BIGINT", // TotalCount
        "BIGINT", // UnreadCount
        "VARCHAR", // Uid
        "VARCHAR", // ParentFolderId
        "JAVA_OBJECT", // ManagedFolderInfo
        "JAVA_OBJECT", // Permissions
        "VARCHAR"  // FolderPath
    };
	
	/**
	 * The static arrays are assigned by reference, so every instance shares the same label and
	 * type arrays.
	 */
	protected ExchangeFolderExtendedInfoQueryMetaData()
	{     
        this.column_count = colNames.length;
        this.column_label = colNames;
        this.column_type = colTypes;
        this.column_case = new boolean[ this.column_count ];
        
        // Marks every column as case-insensitive, which matches isCaseSensitive below.
        for ( int i = 0; i < this.column_count; i++) {
        	this.column_case[ i ] = false;
        }
        
        this.column_type_names = colTypeNames;
	}   
	
	/**
	 * Returns false for any index, including one outside the column range.
	 */
	public boolean isCaseSensitive(int column)
	{
		return false;
	}
}
