/*
 * A sandbox permission for virtual files. The name is a path pattern and the actions are kept in a
 * fixed canonical order. implies first requires the other permission's actions to be a subset of
 * these, then matches its path against this pattern. equals and hashCode compare the normalized
 * action strings, so equivalent permissions written differently come out equal.
 */
package coldfusion.vfs;

import java.security.Permission;

/**
 * The sandbox permission on a file of a virtual file system (ram://…): a path, where a trailing
 * "*" stands for the files of a folder and "-" for all below it, and the actions (read, write,
 * delete, execute) as a comma list.
 */
public class VFilePermission extends Permission {
    private static final long serialVersionUID = 1L;
    private final String actions;

    public VFilePermission(String path, String actions) {
        super(path);
        this.actions = normalize(actions);
    }

    private static String normalize(String actions) {
        StringBuilder b = new StringBuilder();
        // Matching ignores case and looks for substrings, in a fixed order. "Delete, READ" becomes
        // "read,delete"; repeats collapse, and null or unknown actions give "".
        for (String a : new String[] { "read", "write", "execute", "delete" })
            if (actions != null && actions.toLowerCase().contains(a))
                b.append(b.length() > 0 ? "," : "").append(a);
        return b.toString();
    }

    public boolean implies(Permission p) {
        if (!(p instanceof VFilePermission))
            return false;
        // Every action of the other permission has to appear among these; an empty action list
        // passes this test.
        for (String a : p.getActions().split(","))
            if (a.length() > 0 && !actions.contains(a))
                return false;
        String mine = getName(), other = p.getName();
        if (mine.endsWith("-"))
            return other.startsWith(mine.substring(0, mine.length() - 1));
        if (mine.endsWith("*")) {
            String dir = mine.substring(0, mine.length() - 1);
            return other.startsWith(dir) && other.indexOf('/', dir.length()) < 0;
        }
        return mine.equals(other);
    }

    public boolean equals(Object o) {
        return o instanceof VFilePermission && getName().equals(((VFilePermission) o).getName())
                && actions.equals(((VFilePermission) o).actions);
    }

    public int hashCode() {
        return getName().hashCode() ^ actions.hashCode();
    }

    public String getActions() {
        return actions;
    }
}
