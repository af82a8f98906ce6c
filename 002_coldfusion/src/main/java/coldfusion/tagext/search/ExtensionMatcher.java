/*
 * Parses the extension list once into lower-case suffixes, then tests file names against them,
 * ignoring case, and walks folders collecting the files that match.
 */
package coldfusion.tagext.search;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files to index in a folder: those whose extension is in the comma list (".htm, .html",
 * "*." for files without one, "*.*" or "*" for all).
 */
public class ExtensionMatcher {
    private final List<String> extensions = new ArrayList<String>();
    private boolean all;

    public ExtensionMatcher(String list) {
        // Each entry is normalized: "*.txt" and "txt" both become ".txt", "*." becomes "." for no
        // extension, and empty entries are skipped, so an empty list matches nothing.
        for (String e : list.split(",")) {
            e = e.trim().toLowerCase();
            if (e.equals("*.*") || e.equals("*"))
                all = true;
            else if (e.length() > 0)
                extensions.add(e.startsWith("*") ? e.substring(1) : e.startsWith(".") ? e : "." + e);
        }
    }

    public boolean matches(String fileName) {
        if (all)
            return true;
        String name = fileName.toLowerCase();
        int dot = name.lastIndexOf('.');
        for (String e : extensions)
            if (e.equals(".") ? dot < 0 : name.endsWith(e))
                return true;
        return false;
    }

    /** Adds the matching files of dir (and with recurse of its subfolders) to the list. */
    public void getFiles(ArrayList list, File dir, boolean recurse) {
        // listFiles gives null for a non-folder or an unreadable one; such a folder simply adds
        // nothing.
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File f : children) {
            if (f.isDirectory()) {
                if (recurse)
                    getFiles(list, f, true);
            } else if (matches(f.getName())) {
                list.add(f);
            }
        }
    }
}
