package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the browser engine's loader of a page's content (a renderer that no registry
 * serves): the page's location, its content (a stream given, or read from the connection) and
 * type, and the error that stopped the load.
 */
public class ContentLoader {
    protected Exception exception;
    protected URL url;
    protected URLConnection urlConnection;
    protected InputStream inputStream;
    protected String contentType;

    public Exception getException() {
        return exception;
    }

    public URL getURL() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    /** The connection to the page's location, opened (not connected) on first use. */
    public URLConnection getURLConnection() {
        if (urlConnection == null && url != null) {
            try {
                urlConnection = url.openConnection();
            } catch (IOException e) {
                exception = e;
            }
        }
        return urlConnection;
    }

    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            URLConnection connection = getURLConnection();
            if (connection == null)
                throw exception instanceof IOException ? (IOException) exception : new IOException("No content: " + url);
            inputStream = connection.getInputStream();
        }
        return inputStream;
    }
}
