/*
 * Extends ContentLoader with a proxy and URL connection settings, filling the inherited url,
 * inputStream, contentType, urlConnection and exception fields. Every constructor funnels into the
 * first one. The one taking a relative location records a malformed URL in exception instead of
 * throwing. getURLConnection makes http and https fetches use the document's own HttpURLConnection
 * with these settings, then defers to the superclass.
 */
package coldfusion.document;

import coldfusion.document.spi.URLConnectionSettings;

import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The content of a document page: a stream given (with the URL it is relative to), or what a URL
 * answers, fetched with the document's connection settings.
 */
public class CFContentLoader extends ContentLoader {
    private final Proxy proxy;
    private final URLConnectionSettings settings;

    public CFContentLoader(URL base, InputStream in, String contentType, Proxy proxy, URLConnectionSettings settings) {
        this.url = base;
        this.inputStream = in;
        this.contentType = contentType;
        this.proxy = proxy;
        this.settings = settings;
    }

    public CFContentLoader(URL url, String contentType, Proxy proxy, URLConnectionSettings settings) {
        this(url, (InputStream) null, contentType, proxy, settings);
    }

    public CFContentLoader(String url, String contentType, Proxy proxy, URLConnectionSettings settings) {
        // With a null base, the string is parsed as an absolute URL.
        this(null, url, contentType, proxy, settings);
    }

    public CFContentLoader(URL base, String loc, String contentType, Proxy proxy, URLConnectionSettings settings) {
        // url starts out null and is filled in afterwards; for a malformed location it stays null
        // and the error is kept in exception.
        this((URL) null, (InputStream) null, contentType, proxy, settings);
        try {
            this.url = new URL(base, loc);
        } catch (MalformedURLException e) {
            this.exception = e;
        }
    }

    public CFContentLoader(URLConnection urlConnection, String contentType, Proxy proxy, URLConnectionSettings settings) {
        this(urlConnection.getURL(), (InputStream) null, contentType, proxy, settings);
        // The connection is set after delegating, so getURLConnection finds it and does not build
        // a new one.
        this.urlConnection = urlConnection;
    }

    /** The connection to the page's URL; http URLs go through the document's own connection and its settings. */
    public URLConnection getURLConnection() {
        // startsWith("http") covers both http and https; other schemes, or a connection already
        // present, go straight to the superclass.
        if (urlConnection == null && url != null && url.getProtocol().startsWith("http")) {
            // The settings are handed over through the static setter before the connection is
            // constructed.
            coldfusion.document.spi.HttpURLConnection.setCurrentConnectionSettings(settings);
            urlConnection = new coldfusion.document.spi.HttpURLConnection(url);
        }
        return super.getURLConnection();
    }
}
