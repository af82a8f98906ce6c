package coldfusion.tagext.net;

import coldfusion.log.CFLogs;
import coldfusion.tagext.GenericTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * The cfhttp tag, as far as the server's own callers use it (cfoauth's calls to the OAuth
 * providers): a GET of the URL given to the constructor, whose answer runCall returns.
 */
public class HttpTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    private final String url;
    private boolean log = true;

    public HttpTag(String url) {
        this.url = url;
    }

    /** Whether the call is written to the server log. */
    public void setLogFlag(boolean log) {
        this.log = log;
    }

    /** Sends the request and returns the status and body of the answer. */
    public HttpTagResponse runCall() throws IOException {
        if (log)
            CFLogs.SERVER_LOG.info("cfhttp GET " + url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("GET");
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(body);
            }
        }
        String type = c.getContentType();
        String charset = "UTF-8";
        if (type != null && type.toLowerCase().contains("charset=")) {
            String cs = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
            if (Charset.isSupported(cs))
                charset = cs;
        }
        return new HttpTagResponse(status, new String(body.toByteArray(), charset));
    }

    /** The answer of a call: status code and body text. */
    public static class HttpTagResponse {
        private final int statusCode;
        private final String filecontent;

        public HttpTagResponse(int statusCode, String filecontent) {
            this.statusCode = statusCode;
            this.filecontent = filecontent;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Object getFilecontent() {
            return filecontent;
        }
    }
}
