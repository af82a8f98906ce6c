/*
 * Defines the eight columns of the basic folder query as parallel arrays of labels, JDBC type
 * codes and type names. The constructor copies them into the inherited metadata fields. The label
 * order must match the slot indexes written by ExchangeFolderQuery.populate. All three arrays must
 * stay the same length, since the column count comes from colNames.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;

class ExchangeFolderQueryMetaData extends QueryTableMetaData implements FolderConstants
{

    private static String[] colNames = {
        "DisplayName",
        "FolderClass",
        "ChildFolderCount",
        "TotalCount",
        "UnreadCount",
        "uid",
        "ParentFolderId",
        "FolderPath"
    };

    /**
     * Each entry lines up by index with colNames; the three counts are BIGINT and everything else
     * is VARCHAR.
     */
    private static int[] colTypes = {
        Types.VARCHAR, // DisplayName
        Types.VARCHAR, // FolderClass
        Types.BIGINT,  // ChildFolderCount 
        Types.BIGINT,  // TotalCount 
        Types.BIGINT,  // UnreadCount
        Types.VARCHAR, // Uid 
        Types.VARCHAR, // ParentFolderId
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
        "VARCHAR"  // FolderPath
    };
	
	/**
	 * The static arrays are shared by reference across instances. column_case is filled with false
	 * to agree with isCaseSensitive.
	 */
	protected ExchangeFolderQueryMetaData()
	{     
        this.column_count = colNames.length;
        this.column_label = colNames;
        this.column_type = colTypes;
        this.column_case = new boolean[ this.column_count ];
        
        for ( int i = 0; i < this.column_count; i++) {
        	this.column_case[ i ] = false;
        }
        
        this.column_type_names = colTypeNames;
	}   
	
	/**
	 * Reports every column, whatever index is passed, as case-insensitive.
	 */
	public boolean isCaseSensitive( int column )
	{
		return false;
	}
}
