/*
 * Reads, writes or deletes one server file for an RDS client. The arguments are checked first,
 * then the file's existence for the operations that need it, then the operation runs.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;

/**
 * FILEIO: argument 0 the file, argument 1 the operation: READ answers the file's bytes, WRITE
 * writes argument 2 as the file's bytes (making the folders it needs), REMOVE deletes the file.
 */
public class FileServlet extends RdsServlet {

    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException, IOException {
        String path = req.getMetaString(0);
        String op = req.getMetaString(1);
        if (path == null || op == null)
            throw new ServletException("FILEIO needs a file and an operation.");
        File file = new File(path);
        // Checking here gives READ and REMOVE of a missing file a FileNotFoundException naming the
        // path before any file work starts.
        if (("READ".equalsIgnoreCase(op) || "REMOVE".equalsIgnoreCase(op)) && !file.exists())
            throw new FileNotFoundException("The file " + path + " does not exist.");
        switch (op.toUpperCase()) {
            case "READ":
                // The whole file is read into memory and sent as one string.
                resp.addMetaData(Files.readAllBytes(file.toPath()));
                break;
            case "WRITE":
                byte[] content = req.getMetaBytes(2);
                if (content == null)
                    throw new ServletException("FILEIO WRITE needs the content.");
                if (file.getParentFile() != null)
                    file.getParentFile().mkdirs();
                // Files.write creates the file or truncates an existing one; when the folders
                // could not be made, it throws instead.
                Files.write(file.toPath(), content);
                break;
            case "REMOVE":
                Files.delete(file.toPath());
                break;
            default:
                throw new ServletException("Unknown FILEIO operation " + op);
        }
    }
}
