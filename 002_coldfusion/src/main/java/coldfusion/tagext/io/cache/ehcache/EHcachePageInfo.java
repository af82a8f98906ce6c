/*
 * Holds one cached response in final fields and is Serializable, so the cache can store it as an
 * entry value. The headers are copied into a new list on construction, so later changes to the
 * caller's collection don't show here. The body array is kept as passed. The gzipped flag decides
 * whether getUngzippedBody returns the bytes as they are or inflates them.
 */
package coldfusion.tagext.io.cache.ehcache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

/**
 * A whole response kept in the template cache: status, content type, headers (name and value
 * pairs) and the body, stored gzipped or plain.
 */
public class EHcachePageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String contentType;
    private final ArrayList<String[]> headers;
    private final byte[] body;
    private final boolean gzipped;

    public EHcachePageInfo(int statusCode, String contentType, Collection<String[]> headers, byte[] body,
            boolean gzipped) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.headers = new ArrayList<String[]>(headers);
        this.body = body;
        this.gzipped = gzipped;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Each element is a String array holding a header's name and value.
     */
    public Collection getHeaders() {
        return headers;
    }

    /**
     * Inflates on every call without keeping the result. Bytes flagged as gzipped that aren't in
     * gzip format make the GZIPInputStream constructor throw a ZipException, an IOException.
     */
    public byte[] getUngzippedBody() throws IOException {
        if (!gzipped)
            return body;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }
}
