/*
 * Builds the query of a directory listing from an array of files. populate filters by type and
 * derives each row's name. It reads size, date, attribute letters and a Unix-style mode from the
 * file system.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.OleDateTime;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import java.io.File;

/**
 * The query cfdirectory action="list" returns: a row for each entry with name, size, type
 * ("Dir" or "File"), dateLastModified, attributes, mode and directory, or only name when the
 * names alone were asked for. With recurse, name is the path below the listed directory.
 */
public class FileListTable extends QueryTable {
    private static final long serialVersionUID = 1L;
    private static final String[] COLUMNS = { "name", "size", "type", "dateLastModified", "attributes", "mode",
            "directory" };
    private static final int TYPE_DIR = 1, TYPE_FILE = 2;

    private final String dirpath;
    private final boolean recurse;

    public FileListTable(String dirpath, boolean recurse) {
        // Starts with no rows and the full column set; populate may shrink it.
        super(0, COLUMNS);
        this.dirpath = dirpath;
        this.recurse = recurse;
    }

    /** Fills the rows; type is 0 (all), 1 (directories) or 2 (files). */
    public void populate(File[] files, boolean namesOnly, int type) {
        // The columns are cut down to name before any row is added, since each row then holds a
        // single value.
        if (namesOnly) {
            String[] names = { "name" };
            setColumnNames(names);
            setCol_count(1);
            setMeta(new QueryTableMetaData(names));
        }
        for (File f : files) {
            // Any type other than 1 or 2 keeps every entry.
            if ((type == TYPE_DIR && !f.isDirectory()) || (type == TYPE_FILE && f.isDirectory()))
                continue;
            String name = f.getName();
            // Example: dirpath /data and file /data/sub/a.txt give sub/a.txt; with dirpath /data/
            // no separator is skipped, and the result is the same.
            if (recurse && f.getAbsolutePath().startsWith(dirpath) && f.getAbsolutePath().length() > dirpath.length() + 1)
                name = f.getAbsolutePath().substring(dirpath.length() + (dirpath.endsWith(File.separator) ? 0 : 1));
            if (namesOnly) {
                addRow(new Object[] { name });
                continue;
            }
            StringBuilder attributes = new StringBuilder();
            if (!f.canWrite())
                attributes.append('R');
            if (f.isHidden())
                attributes.append('H');
            // Size is a Double and is 0 for directories; attributes holds R for an entry that
            // can't be written and H for a hidden one, as in RH.
            addRow(new Object[] { name, Double.valueOf(f.isDirectory() ? 0 : f.length()), f.isDirectory() ? "Dir" : "File",
                    new OleDateTime(f.lastModified()), attributes.toString(), mode(f), f.getParent() });
        }
    }

    private static String mode(File f) {
        try {
            java.util.Set<java.nio.file.attribute.PosixFilePermission> perms = java.nio.file.Files
                    .getPosixFilePermissions(f.toPath());
            int bits = 0;
            for (java.nio.file.attribute.PosixFilePermission p : perms)
                bits |= 1 << (8 - p.ordinal());
            return Integer.toOctalString(bits);
        } catch (Exception e) {
            return "";
        }
    }
}
