/*
 * Builds a query result that lists the entries of a ZIP archive, one row per entry, from either
 * java.util.zip ZipEntry or zip4j FileHeader objects. The constructor fixes the table's shape once
 * through the nested metadata class: either a single Name column or nine columns, each with a
 * label, an SQL type and a type name. Each addEntry call fills an array of the same width and
 * appends it with addRow.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.OleDateTime;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import java.sql.Types;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;
import net.lingala.zip4j.util.Zip4jUtil;

/**
 * A QueryTable subclass used to return ZIP file contents as
 * a cfml query object
 */
public class ZipEntryTable extends QueryTable
{
	/**
	 * Set once in the constructor; addEntry reads it again to size each row, so rows stay as wide
	 * as the metadata built from the same flag.
	 */
	private boolean listNamesOnly;

	public ZipEntryTable( boolean listNamesOnly )
	{
		this.listNamesOnly = listNamesOnly;
		// The metadata is built first because the column count and labels are read from it.
		meta = new ZipEntryMetaData(listNamesOnly);
		col_count = meta.getColumnCount();
		col_names = meta.getColumnLabels();
	}

	public void addEntry( ZipEntry entry )
	{
		Object[] col_data;
		int numCol = (listNamesOnly) ? 1: 9;
		col_data = new Object[numCol];
		col_data[0] = entry.getName();
		if ( !listNamesOnly )
		{
			// The directory is the part before the last slash, so 'a/b/c.txt' gives 'a/b'. A name
			// ending in a slash, such as 'a/b/', or a name with no slash gives an empty string.
			String dirPath = entry.getName();
			int indexOfSlash = dirPath.lastIndexOf('/');
			if(indexOfSlash != -1)
			{
				dirPath = (indexOfSlash != dirPath.length()-1)
												? dirPath.substring(0, indexOfSlash)
												: "";
			}
			else
				dirPath = "";
			col_data[1] = dirPath;
			col_data[2] = new Long( entry.getSize() );
			col_data[3] = new Long( entry.getCompressedSize() );
			col_data[4] = entry.isDirectory() ? "Directory" : "File";
			col_data[5] = new OleDateTime( entry.getTime() );
			col_data[6] = entry.getComment();
			col_data[7] = new Long( entry.getCrc() );
		}
		// Only eight cells are filled from a ZipEntry, so the ninth cell, EncryptionAlgorithm, is
		// left null for these rows.
		addRow( col_data );
	}

	public void addEntry( FileHeader entry )
	{
		Object[] col_data;
		int numCol = (listNamesOnly) ? 1: 9;
		col_data = new Object[numCol];
		col_data[0] = entry.getFileName();
		if ( !listNamesOnly )
		{
			String dirPath = entry.getFileName();
			int indexOfSlash = dirPath.lastIndexOf('/');
			if(indexOfSlash != -1)
			{
				dirPath = (indexOfSlash != dirPath.length()-1)
												? dirPath.substring(0, indexOfSlash)
												: "";
			}
			else
				dirPath = "";
			col_data[1] = dirPath;
			col_data[2] = new Long( entry.getUncompressedSize() );
			col_data[3] = new Long( entry.getCompressedSize() );
			col_data[4] = entry.isDirectory() ? "Directory" : "File";
			// zip4j holds the modification time in DOS format, so it is converted to Java
			// milliseconds before it is wrapped.
			col_data[5] = new OleDateTime(Zip4jUtil.dosToJavaTme(entry.getLastModFileTime()));
			// A null comment stays null; any other comment has its surrounding whitespace trimmed.
			col_data[6] = (entry.getFileComment() != null) ? entry.getFileComment().trim() : null;
			col_data[7] = new Long( entry.getCrc32() );
			int encMethod = entry.getEncryptionMethod();
			// Unencrypted entries report NA. Encrypted entries report AES for the AES method and
			// Standard for any other method.
			String encryptionAlgorithm = "NA";
			if(entry.isEncrypted())
			{
				if (encMethod == Zip4jConstants.ENC_METHOD_AES)	
					encryptionAlgorithm = "AES";
				else			
					encryptionAlgorithm = "Standard";
			}
			// Add EncryptionAlgorithm
			col_data[8] = encryptionAlgorithm;
		}
		addRow( col_data );
	}
	
	/**
	 * Column labels, java.sql.Types codes and type names are filled in step, and only index zero
	 * is set when names alone are listed.
	 */
	static class ZipEntryMetaData extends QueryTableMetaData
	{
		public ZipEntryMetaData(boolean listNamesOnly) {
			column_count = (listNamesOnly) ? 1: 9;
			column_label = new String[column_count];
			column_label[0] = "Name";
			if(!listNamesOnly)
			{
				column_label[1] = "Directory";
				column_label[2] = "Size";
				column_label[3] = "CompressedSize";
				column_label[4] = "Type";
				column_label[5] = "DateLastModified";
				column_label[6] = "Comment";
				column_label[7] = "CRC";
				column_label[8] = "EncryptionAlgorithm";
			}

			column_type = new int[column_count];
			column_type[0] = Types.VARCHAR;
			if(!listNamesOnly)
			{
				column_type[1] = Types.VARCHAR;
				column_type[2] = Types.BIGINT;
				column_type[3] = Types.BIGINT;
				column_type[4] = Types.VARCHAR;
				column_type[5] = Types.DATE;
				column_type[6] = Types.VARCHAR;
				column_type[7] = Types.BIGINT;
				column_type[8] = Types.VARCHAR;
			}

			// Every column is marked case-insensitive, matching isCaseSensitive.
			column_case = new boolean[column_count];
			for ( int i=0; i<column_count; i++ )
				column_case[i] = false;
			column_type_names = new String[column_count];
			column_type_names[0] = "VARCHAR";
			if(!listNamesOnly)
			{
				column_type_names[1] = "VARCHAR";
				column_type_names[2] = "BIGINT";
				column_type_names[3] = "BIGINT";
				column_type_names[4] = "VARCHAR";
				column_type_names[5] = "DATE";
				column_type_names[6] = "VARCHAR";
				column_type_names[7] = "BIGINT";
				column_type_names[8] = "VARCHAR";
			}
		}

		public boolean isCaseSensitive(int column)
		{
			return false;
		}
	}
}
