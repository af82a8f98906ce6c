/*
 * Extends the Commons Net FTPClient with a fixed system type and a listing call that takes a
 * chosen parser.
 */
package coldfusion.tagext.net;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * The FTP client of one cfftp connection. It remembers the system type given on the tag, which
 * selects the parser of directory listings (null lets the client detect it from the server).
 */
public class FTPClientWrapper extends FTPClient {
    /**
     * Fixed at construction; null means no type was given.
     */
    private final String systemType;

    public FTPClientWrapper(String systemType) {
        this.systemType = systemType;
    }

    /** The system type given on the tag, or null. */
    public String getsystemType() {
        return systemType;
    }

    /** Lists a path with the listing parser named by parserKey (a system type or a class name). */
    public FTPFile[] listFiles(String parserKey, String pathname) throws IOException {
        // initiateListParsing sends the listing command and parses the entries with the parser for
        // parserKey, such as "UNIX"; getFiles returns all of them at once.
        return initiateListParsing(parserKey, pathname).getFiles();
    }
}
