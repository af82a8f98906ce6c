/*
 * Maps a file name to a MIME type through the JDK's file-name map, which looks only at the name's
 * extension.
 */
package coldfusion.util;

import java.net.URLConnection;

/**
 * MIME types guessed from file names.
 */
public class MimeTypeUtils {

    /**
     * The type for the file name's extension, or null when it is unknown.
     */
    public static String guessMimeType(String fileName) {
        if (fileName == null) {
            return null;
        }
        return URLConnection.getFileNameMap().getContentTypeFor(fileName);
    }
}
