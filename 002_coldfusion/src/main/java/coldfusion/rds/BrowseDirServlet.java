/*
 * Lists one server folder for an RDS client as four strings per entry, so the answer holds four
 * times as many strings as the folder has entries.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * BROWSEDIR: the entries of a folder (argument 0), sorted by name, each as four strings: "D" for a
 * folder or "F" for a file, its name, its size in bytes and its last change in milliseconds.
 */
public class BrowseDirServlet extends RdsServlet {

    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws FileNotFoundException {
        String path = req.getMetaString(0);
        // listFiles gives null when the path is not a folder or cannot be read, so both cases, and
        // a missing argument, become FileNotFoundException.
        File[] entries = path == null ? null : new File(path).listFiles();
        if (entries == null)
            throw new FileNotFoundException("The folder " + path + " does not exist.");
        Arrays.sort(entries);
        for (File f : entries) {
            resp.addMetaData(f.isDirectory() ? "D" : "F");
            resp.addMetaData(f.getName());
            resp.addMetaData(String.valueOf(f.length()));
            resp.addMetaData(String.valueOf(f.lastModified()));
        }
    }
}
