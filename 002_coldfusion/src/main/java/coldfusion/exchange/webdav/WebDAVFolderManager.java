/*
 * Holds a WebDAV connection for folder work; its only operation always throws.
 */
package coldfusion.exchange.webdav;

import coldfusion.util.RB;

import java.util.ArrayList;

/**
 * Folders of a WebDAV connection. No tag lists folders over WebDAV (cfexchangefolder takes the
 * web service connection), so the listing is not supported.
 */
public class WebDAVFolderManager {

    private final WebDAVConnection con;

    public WebDAVFolderManager(WebDAVConnection con) {
        this.con = con;
    }

    public ArrayList getFolders(WebDAVConnection connection, String folderName, boolean recurse) throws Throwable {
        // The message is taken from RB under this key; connection, folderName and recurse are
        // never read.
        throw new UnsupportedOperationException(RB.getString(this, "WebDAVConnection.UnsupportedOperation"));
    }
}
