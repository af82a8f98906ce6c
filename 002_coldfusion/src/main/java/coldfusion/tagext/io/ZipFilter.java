package coldfusion.tagext.io;

import coldfusion.util.ExtensionFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.model.FileHeader;

/**
 * Implementation of file(name) filter used to filter out files from zip archive during
 * the zip process. Logic to make filtering decision is implemented on two defined attribute,
 * that is, filter and recurse.
 */
public class ZipFilter implements FileFilter
{
	/**
	 * A null list means no extension filter was given, so every file passes the extension check.
	 */
	private List  filterList;
	/**
	 * This is lower-cased with '/' separators, so comparing it against lower-cased entry names
	 * makes path matching case-insensitive.
	 */
	private String pathFilter;
	private boolean recurse;

	/**
	 * Create an instance of ZipFilter using the filter and recurse values
	 * @param filter  Comma separated list of extension filters
	 * @param path  The path in zip
	 * @param recurse  Filter condition
	 */
	public ZipFilter( String filter, String path, boolean recurse )
	{
		if ( filter != null )
		{
			filterList = new ArrayList();
			// Each comma-separated item is trimmed and becomes its own filter, so "*.txt, *.log"
			// yields two filters.
			String[] filters = filter.split( "," );
			for ( int i = 0; i < filters.length; i++ )
				filterList.add(new ExtensionFilter( filters[i].trim() ));
		}

		// Be sure that path we get here is separated by '/'
		if ( path != null )
			pathFilter = path.replace('\\','/').toLowerCase();

		this.recurse = recurse;
	}

	/**
	 * Determine whether the passed file is accepted based on the
	 * filter and recurse conditions.
	 *
	 * @param pathname The file that is being checked for acceptance
	 */
	public boolean accept( File pathname )
	{
		// Directories are accepted only if recurse attribute is true.
		if ( pathname.isDirectory() )
			return recurse;

		// A file passes when any single extension filter accepts it.
		if ( filterList == null )
			return true;

		for(int i = 0; i < filterList.size(); ++i)
		{
			ExtensionFilter extFilter = (ExtensionFilter) filterList.get(i);
			if ( extFilter.accept(pathname) )
				return true;
		}

		return false;
	}

	/**
	 * Checks if the specified zip entry matches the specified path
	 * filter criteria
	 * @param zipEntry  Zip entry that needs to be checked
	 */
	private boolean matchesPathFilter( FileHeader zipEntry )
	{
		// A null or empty path filter matches every entry, which leaves the decision to the
		// recurse and extension checks in accept.
		if ( pathFilter == null || pathFilter.length() == 0 )
			return true;

		// First compare the whole entry name with the path filter
		if( zipEntry.getFileName().equalsIgnoreCase( pathFilter ))
			return true;

		// The trailing "/" keeps "abc/xyz" from matching a sibling such as "abc/xyzw/f.txt".
		String entryName = zipEntry.getFileName().toLowerCase();
		// Match the zip entry with the path representing the file
		if ( entryName.startsWith( pathFilter + "/" ))
		{
			// Now check whether we should recurse too or not
			String remainingName = entryName.substring( pathFilter.length() + 1 );
			if ( remainingName.indexOf( '/' ) != -1 )
			{
				// This means
				//  pathFilter is abc/xyz and
				//  entryName is abc/xyz/pqr/foo.txt
				// Now, "foo.txt" matches the path filter (abc/xyz), but it is not in the
				// immediate child folder (pqr). So we should check for "recurse" flag
				// to determine whether to consider foo.txt or not
				return recurse;
			}

			return true;
		}

		// Everything has failed to match
		return false;
	}

	/**
	 * Determine whether the passed zip entry is accepted based on the
	 * filter and recurse conditions.
	 *
	 * @param zipEntry The zip entry object that is being checked for acceptance
	 */
	public boolean accept( FileHeader zipEntry )
	{
		if ( !matchesPathFilter( zipEntry ) )
			return false;

		// If there is no path filter specified, check the recurse option
		if ( pathFilter == null || pathFilter.length() == 0 )
		{
			// Without recursion, only top-level entries pass. "a.txt" (no slash) and "dir/" (slash
			// only at the end) are kept. "dir/a.txt" and "dir/sub/" are rejected.
			int index = zipEntry.getFileName().indexOf( '/' );
			// If the recurse flag is true, everything is fine
			// Otherwise, only entries in the top level folder should be added
			if ( !recurse && index != -1 && index != zipEntry.getFileName().length() - 1 )
				return false;
		}

		if ( filterList == null )
			return true;

		// Extension filters see only the last path segment, so "docs/a.txt" is tested as "a.txt".
		String name = getFileName( zipEntry );
		for ( int i = 0; i < filterList.size(); ++i )
		{
			ExtensionFilter extFilter = (ExtensionFilter) filterList.get( i );
			if ( extFilter.accept( name ))
				return true;
		}

		return false;
	}

	//If the extension filter is specified, we should only compare the file name. The path filter or recurse
	//semantics should not effect file name
	private String getFileName( FileHeader zipEntry )
	{
		// For a directory entry such as "dir/", the name becomes "", and "" is what the extension
		// filters are given.
		String name = zipEntry.getFileName();
		int index = name.lastIndexOf( '/' );
		if ( index != -1 )
			name = name.substring( index + 1 );

		return name;
	}

	/**
	 * Checks if the specified zip entry matches the specified path
	 * filter criteria
	 * @param zipEntry  Zip entry that needs to be checked
	 */
	private boolean matchesPathFilter( ZipEntry zipEntry )
	{
		// Same rules as the FileHeader overload, applied to java.util.zip entries.
		if ( pathFilter == null || pathFilter.length() == 0 )
			return true;

		// First compare the whole entry name with the path filter
		if( zipEntry.getName().equalsIgnoreCase( pathFilter ))
			return true;

		String entryName = zipEntry.getName().toLowerCase();
		// Match the zip entry with the path representing the file
		if ( entryName.startsWith( pathFilter + "/" ))
		{
			// Now check whether we should recurse too or not
			String remainingName = entryName.substring( pathFilter.length() + 1 );
			if ( remainingName.indexOf( '/' ) != -1 )
			{
				// This means
				//  pathFilter is abc/xyz and
				//  entryName is abc/xyz/pqr/foo.txt
				// Now, "foo.txt" matches the path filter (abc/xyz), but it is not in the
				// immediate child folder (pqr). So we should check for "recurse" flag
				// to determine whether to consider foo.txt or not
				return recurse;
			}

			return true;
		}

		// Everything has failed to match
		return false;
	}

	/**
	 * Determine whether the passed zip entry is accepted based on the
	 * filter and recurse conditions.
	 *
	 * @param zipEntry The zip entry object that is being checked for acceptance
	 */
	public boolean accept( ZipEntry zipEntry )
	{
		if ( !matchesPathFilter( zipEntry ) )
			return false;

		// If there is no path filter specified, check the recurse option
		if ( pathFilter == null || pathFilter.length() == 0 )
		{
			int index = zipEntry.getName().indexOf( '/' );
			// If the recurse flag is true, everything is fine
			// Otherwise, only entries in the top level folder should be added
			if ( !recurse && index != -1 && index != zipEntry.getName().length() - 1 )
				return false;
		}

		if ( filterList == null )
			return true;

		String name = getFileName( zipEntry );
		for ( int i = 0; i < filterList.size(); ++i )
		{
			ExtensionFilter extFilter = (ExtensionFilter) filterList.get( i );
			if ( extFilter.accept( name ))
				return true;
		}

		return false;
	}

	//If the extension filter is specified, we should only compare the file name. The path filter or recurse
	//semantics should not effect file name
	private String getFileName( ZipEntry zipEntry )
	{
		String name = zipEntry.getName();
		int index = name.lastIndexOf( '/' );
		if ( index != -1 )
			name = name.substring( index + 1 );

		return name;
	}
}
