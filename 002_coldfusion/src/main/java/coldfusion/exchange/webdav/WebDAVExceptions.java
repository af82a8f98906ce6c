/*
 * An exception that carries a numeric status, an optional attribute name and an optional WebDAV
 * code, and builds its message from whichever are present. The two short constructors fill the
 * unused part with null or 0, which the message then leaves out.
 */
package coldfusion.exchange.webdav;

/**
 * A failed WebDAV exchange operation. The status code says what failed: 1 and 7 an attribute
 * value that is not valid, 2 an HTTP status from the server (the WebDAV code), 3 a missing
 * attribute, 4 an unknown UID, 5 and 6 a failed action (with the WebDAV code), 8 a start after
 * the end, 11 a new UID that was not found.
 */
public class WebDAVExceptions extends Exception {

    private final int statusCode;
    private final String attributeName;
    private final int webDAVCode;

    public WebDAVExceptions(int statusCode, String attributeName) {
        this(statusCode, attributeName, 0);
    }

    public WebDAVExceptions(int statusCode, int webDAVCode) {
        this(statusCode, null, webDAVCode);
    }

    public WebDAVExceptions(int statusCode, String attributeName, int webDAVCode) {
        // E.g. (2, null, 404) reads "status 2, WebDAV code 404" and (3, "subject", 0) reads
        // "status 3, attribute subject"; a WebDAV code of 0 counts as absent.
        super("status " + statusCode + (attributeName != null ? ", attribute " + attributeName : "")
                + (webDAVCode != 0 ? ", WebDAV code " + webDAVCode : ""));
        this.statusCode = statusCode;
        this.attributeName = attributeName;
        this.webDAVCode = webDAVCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public int getWebDAVCode() {
        return webDAVCode;
    }
}
