/*
 * Loads one syndication feed and exposes it in several forms for a feed tag. The constructor calls
 * readFeed, which fetches the source from an http(s) URL, a virtual file or a local file, then
 * parses it with ROME's WireFeedInput into the shared feed field. The getters then build and cache
 * a metadata struct, a struct with entries, an entries query or re-serialized XML, picking the RSS
 * or Atom parser from the feed type. They, saveEnclosures and getUrlContents call checkTimeout, so
 * a timed-out request aborts between steps. Failures are rethrown as the nested
 * FeedSyndicationException subclasses.
 */
package coldfusion.syndication;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.FeedTag;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.wddx.Base64Encoder;

import com.sun.syndication.feed.WireFeed;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.rss.Channel;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.WireFeedInput;
import com.sun.syndication.io.WireFeedOutput;
import com.sun.syndication.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Every public getter depends on the feed field, so an instance is only usable after the
 * constructor's readFeed call has returned without throwing.
 */
public class FeedReader {

    /**
     * Supplies source, user agent, timeout and proxy settings; read by the constructor,
     * getInputStream and saveEnclosures.
     */
    FeedTag feedTag;
    String source;
    private String userAgent;

    /**
     * Cache for getFeedStruct: a clone of feedMetadata with the entries array added under "item"
     * or "entry".
     */
    Struct feedStruct = null;
    /**
     * Parsed feed; readFeed only fetches while it is null, so later calls reuse it.
     */
    WireFeed feed = null;
    /**
     * Cache shared by getFeedMetadataStruct and getFeedStruct, so the metadata is parsed once
     * whichever is called first.
     */
    Struct feedMetadata = null;
    QueryTable feedQuery = null;
    /**
     * Holds the last string produced by getFeedXML; it is overwritten on each call.
     */
    String feedXML = null;
    /**
     * Static, so it is shared by all instances and holds the tag name passed to the most recent
     * constructor; the static checkTimeout reports that name.
     */
    private static String tagName;

    private static Logger feedReadLog = ServiceFactory.getLoggingService().getLogger("coldfusion.feed");

    /**
     * Reading happens eagerly, so construction either leaves a parsed feed or throws one of the
     * feed exceptions.
     */
    public FeedReader(FeedTag feedTag, String tagName) {
        this.feedTag = feedTag;
        this.tagName = tagName;
        source = feedTag.getSource();
        // A null user agent from the tag becomes "ColdFusion"; the value is sent on the feed
        // request and passed on for enclosure downloads.
        userAgent = feedTag.getUserAgent() == null ? "ColdFusion" : feedTag.getUserAgent();
        readFeed();
    }

    /**
     * Picks a source type, parses it and maps failures: IOException becomes an unable-to-read
     * exception, IllegalArgumentException becomes FeedParseException, and ROME's FeedException
     * becomes FeedParseSourceException. When feed is already set, only the timeout check runs.
     */
    public WireFeed readFeed() {
        // Created on every call even when the cached feed is returned and the input is unused.
        WireFeedInput input = new WireFeedInput();
        if (feed == null) {
            long startTime = System.currentTimeMillis();
            try {
                if (!(source.startsWith("http://") || source.startsWith("https://"))) {
                    if (VFSFileFactory.checkIfVFile(source)) {
                        try {
                            feedReadLog.info("Reading FEED {source='" + source + "'}");
                            // buildFeed closes the virtual-file stream itself, whether or not
                            // parsing succeeds.
                            buildFeed(input, VFSFileFactory.getInputStream(source));
                            feedReadLog.info("FEED reading completed {Time taken="+(System.currentTimeMillis()- startTime) +" ms}");
                        } catch (IOException e) {
                            feedReadLog.info("FEED reading completed with error {Error message= "+e.getMessage() +"}");
                            throw new UnableToReadSourceURLException(e.getMessage());
                        }
                    } else {
                        // For a local file the XmlReader works from the file alone, with no
                        // content-type hint, unlike the stream branches.
                        File feedFile = VFSFileFactory.getFileObject(source);
                        try {
                            feedReadLog.info("Reading FEED {source='" + source + "'}");
                            XmlReader xmlreader = new XmlReader(feedFile);
                            try {
                                feed = input.build(xmlreader);
                                //ROME might not be able to detect the encoding in the case of feeds without encoding in prolog
                                //so we need to set it manually by getting it from the reader.
                                feed.setEncoding(xmlreader.getEncoding());
                            } finally {
                                // Closing in finally releases the file handle even when ROME fails
                                // to parse.
                                xmlreader.close();
                            }
                            feedReadLog.info("FEED reading completed {Time taken="+(System.currentTimeMillis()- startTime) +" ms}");
                        } catch (IOException e) {
                            feedReadLog.info("FEED reading completed with error {Error message= "+e.getMessage() +"}");
                            // Reports the file's absolute path rather than the I/O message, unlike
                            // the two stream branches.
                            throw new UnableToReadSourceFileException(feedFile.getAbsolutePath());
                        }
                    }
                } else {
                    try {
                        feedReadLog.info("Reading FEED {source='" + source + "'}");
                        buildFeed(input, getInputStream(source));
                        feedReadLog.info("FEED reading completed {Time taken="+(System.currentTimeMillis()- startTime) +" ms}");
                    } catch (IOException e) {
                        feedReadLog.info("FEED reading completed with error {Error message= "+e.getMessage() +"}");
                        throw new UnableToReadSourceURLException(e.getMessage());
                    }
                }
            } catch (IllegalArgumentException e) {
                // A parse failure reported as IllegalArgumentException by ROME is given its own
                // exception type, separate from FeedException.
                throw new FeedParseException(e.getMessage());
            } catch (FeedException e) {
                throw new FeedParseSourceException(e.getMessage());
            }
        }
        // Runs on both the fresh and cached paths, so a timed-out request fails here even when
        // nothing was fetched.
        checkTimeout();
        return feed;
    }

    /**
     * The type check is a lower-case prefix test on ROME's feed type, for example "rss_2.0" goes
     * to RSSParser and "atom_1.0" to AtomParser.
     */
    public Struct getFeedStruct() {
        if (feedStruct == null) {
            if (feedMetadata == null) {
                // Reuses metadata cached by an earlier getFeedMetadataStruct call instead of
                // parsing it again.
                feedMetadata = getFeedMetadataStruct();
            }

            Array feedEntries = null;
            if (feed.getFeedType().toLowerCase().startsWith("rss")) {
                feedEntries = RSSParser.getItemsAsArray((Channel) feed);
            } else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
                feedEntries = AtomParser.getItemsAsArray((Feed) feed);
            }
            // Cloning keeps the cached metadata struct free of the entries, so a later
            // getFeedMetadataStruct still returns metadata only.
            feedStruct = (Struct) feedMetadata.clone();
            if (feed.getFeedType().toLowerCase().startsWith("rss")) {
                // RSS entries go under the key "item" and Atom entries under "entry", matching
                // each format's element name.
                Struct.StructInsert(feedStruct, "item", feedEntries, false);
            } else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
                Struct.StructInsert(feedStruct, "entry", feedEntries, false);
            }
        }
        return feedStruct;
    }


    /**
     * Parsed on first use and cached; later calls return the same struct.
     */
    public Struct getFeedMetadataStruct() {
        if (feedMetadata == null) {
            if (feed.getFeedType().toLowerCase().startsWith("rss")) {
                feedMetadata = RSSParser.getMetadataAsStruct((Channel) feed);
            } else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
                feedMetadata = AtomParser.getMetadataAsStruct((Feed) feed);
            }
        }
        return feedMetadata;
    }

    /**
     * Same lazy caching and type dispatch as the struct getters, producing one query row source
     * from the feed's items or entries.
     */
    public QueryTable getFeedEntriesQuery() {
        if (feedQuery == null) {
            if (feed.getFeedType().toLowerCase().startsWith("rss")) {
                feedQuery = RSSParser.getItemsAsQuery((Channel) feed);
            } else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
                feedQuery = AtomParser.getItemsAsQuery((Feed) feed);
            }
        }
        return feedQuery;
    }

    /**
     * Serializes the parsed feed back to XML on each call rather than using the cached string;
     * WireFeedOutput picks the output format from the feed's own type.
     */
    public String getFeedXML() {
        if (feed != null) {
            WireFeedOutput wfo = new WireFeedOutput();
            try {
                feedXML = wfo.outputString(feed);
            } catch (IllegalArgumentException e) {
                // Both serializer failure types are reported the same way, as an invalid feed.
                throw new InvalidFeedException(e.getMessage());
            } catch (FeedException e) {
                throw new InvalidFeedException(e.getMessage());
            }
        }
        return feedXML;
    }

    /**
     * The directory is checked for existence and write permission before any download starts, so a
     * bad path fails fast with its absolute path in the exception.
     */
    public void saveEnclosures(String enclosureDir, boolean overwriteEnclosure, boolean ignoreEnclosureError) {
        File enclosureDirectory = VFSFileFactory.getFileObject(enclosureDir);
        if (!enclosureDirectory.exists()) {
            throw new EnclosureDirectoryDoesNotExistException(enclosureDirectory.getAbsolutePath());
        }
        if (!enclosureDirectory.canWrite()) {
            throw new NoWritePermissionEnclosureDirectoryException(enclosureDirectory.getAbsolutePath());
        }
        if (feed != null) {
            if (feed.getFeedType().toLowerCase().startsWith("rss")) {
                // The user agent and the tag's timeout are passed so enclosure downloads use the
                // same settings as the feed request.
                RSSParser.saveEnclosures((Channel) feed, enclosureDir, overwriteEnclosure, ignoreEnclosureError,
                        userAgent, feedTag.getTimeout());
            } else if (feed.getFeedType().toLowerCase().startsWith("atom")) {
                AtomParser.saveEnclosures((Feed) feed, enclosureDir, overwriteEnclosure, ignoreEnclosureError,
                        userAgent, feedTag.getTimeout());
            }
        }
    }

    /**
     * Copies one URL's content into file inside path. The connection and its input stream are
     * opened before the existence check, so the request is made even when the file is then
     * skipped. An existing file with overwrite false is either logged as a warning and skipped, or
     * reported as an exception, depending on ignoreEnclosureError.
     */
    protected static void getUrlContents(URL url, String path, long length, String file, boolean overwrite,
            boolean ignoreEnclosureError, String userAgent) throws IOException {
        URLConnection urlConnection = url.openConnection();
        urlConnection.addRequestProperty("User-Agent", userAgent);
        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
        //check whether file already exists
        File enclosureFile = VFSFileFactory.getFileObject(path, file);
        if (enclosureFile.exists() && !overwrite) {
            if (ignoreEnclosureError) {
                CFLogs.APPLICATION_LOG.warn(new EnclosureFileAlreadyExistsException(enclosureFile
                        .getAbsolutePath()));
                return;
            } else {
                throw new EnclosureFileAlreadyExistsException(enclosureFile.getAbsolutePath());
            }
        } else {
            BufferedOutputStream out = new BufferedOutputStream(VFSFileFactory.getOutputStream(enclosureFile));
            // A length of -1 means no expected size, so the copy runs until end of stream.
            if (length == -1) {
                byte[] buffer = new byte[4096];
                int num;
                while ((num = in.read(buffer, 0, 4096)) != -1) {
                    // Checked once per 4096-byte chunk, so a long download can be stopped part way
                    // when the request times out.
                    checkTimeout();
                    out.write(buffer, 0, num);
                }
                in.close();
                out.flush();
                out.close();
            } else {
                byte[] buffer = new byte[4096];
                int count = 0;
                int num;
                // The limit is tested after each read and before its write, so copying stops once
                // the bytes written exceed length. For example, with length 5000 and full
                // 4096-byte reads, two chunks are written and the third read ends the loop.
                while ((num = in.read(buffer, 0, 4096)) != -1 && count <= length) {
                    count = count + num;
                    checkTimeout();
                    out.write(buffer, 0, num);
                }
                in.close();
                out.flush();
                out.close();
            }
        }
    }

    /** Builds the feed from a stream of the source, closing the stream. */
    private void buildFeed(WireFeedInput input, InputStream is) throws IOException, FeedException {
        try {
            // The name-based guess wins; only when it yields null is the stream sniffed. The
            // resulting type, possibly null, guides XmlReader's charset choice together with the
            // XML prolog.
            String cType = getContentType(source, is);
            XmlReader xmlreader = new XmlReader(is, cType);
            feed = input.build(xmlreader);
            //ROME might not be able to detect the encoding in the case of feeds without encoding in prolog
            //so we need to set it manually by getting it from the reader.
            feed.setEncoding(xmlreader.getEncoding());
        } finally {
            // The stream from getInputStream or the virtual-file factory is owned here, so it is
            // closed after parsing or on failure.
            is.close();
        }
    }

    /**
     * Returns the response body stream; the caller must close it, which buildFeed does.
     */
    private InputStream getInputStream(String source) throws IOException {
        try {
            // Parsing with java.net.URL only validates syntax, so a malformed source is reported
            // as InvalidURLException before any connection is attempted.
            new URL(source);
        } catch (MalformedURLException e) {
            throw new InvalidURLException();
        }
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        int timeout = feedTag.getTimeout();
        // A timeout of zero or less leaves the client's default socket timeout in place.
        if (timeout > 0) {
            requestBuilder.setSocketTimeout(timeout);
        }
        // Checked before the network call, so a request that has already timed out makes no
        // connection.
        checkTimeout();
        Map<String, String> headersMap = new HashMap<>(2);
        if (feedTag.getProxyserver() != null) {
            HttpHost proxy = new HttpHost(feedTag.getProxyserver(), feedTag.getProxyport());
            requestBuilder.setProxy(proxy);
            if (feedTag.getProxyUser() != null) {
                // Without a password the header carries just the user name; with user "u" and
                // password "p" the Base64 input is "u:p". getBytes uses the platform default
                // charset.
                String auth = feedTag.getProxyPassword() == null ? feedTag.getProxyUser() : feedTag.getProxyUser()
                        + ":" + feedTag.getProxyPassword();
                headersMap.put("Proxy-Authorization", "Basic " + Base64Encoder.encode(auth.getBytes()));
            }
        }
        headersMap.put("User-Agent", userAgent);
        // Both headers give deflate a quality of zero, asking the server not to send
        // deflate-encoded content.
        headersMap.put("Accept-Encoding", "deflate;q=0");
        headersMap.put("TE", "deflate;q=0");

        HttpResponse response = null;
        try {
            HttpGet httpget = new HttpGet(source);
            // HashMap iteration order is unspecified, so headers may be added in any order.
            Iterator<String> itr = headersMap.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                String value = headersMap.get(key);
                httpget.addHeader(key, value);
            }
            // A new client is built for every call, with the timeout and proxy config as its
            // defaults.
            CloseableHttpClient httpClient = clientBuilder.setDefaultRequestConfig(requestBuilder.build()).build();
            response = httpClient.execute(httpget); 
            // Non-success statuses are turned into IOException here, which readFeed reports as an
            // unable-to-read-URL exception.
            checkResponseStatus(response);

            return response.getEntity().getContent();

        } catch (InterruptedIOException ioe) {
            // Socket timeouts are InterruptedIOException subclasses, so a read timeout lands here
            // rather than in the generic IOException path.
            throw new FeedReadTimeoutException();
        } catch (ConnectException ioe) {
            throw new ConnectionRefusedException();
        }
    }

    /**
     * Status 200 to 206, 408 and 504 pass, as does any code not listed, for example 100 or 307.
     * Each other listed code throws an IOException with a localized message naming the status.
     */
    private void checkResponseStatus(HttpResponse con) throws IOException {
        try {
            int statusCode = con.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    break;

                case HttpURLConnection.HTTP_CREATED:
                    break;
                case HttpURLConnection.HTTP_ACCEPTED:
                    break;
                case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    break;
                case HttpURLConnection.HTTP_RESET:
                    break;
                case HttpURLConnection.HTTP_PARTIAL:
                    break;
                case HttpURLConnection.HTTP_MULT_CHOICE:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_MOVED_PERM:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_SEE_OTHER:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_USE_PROXY:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_PROXY_AUTH:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    break;
                case HttpURLConnection.HTTP_CONFLICT:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_GONE:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_REQ_TOO_LONG:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    break;
                case HttpURLConnection.HTTP_VERSION:
                    throw new IOException(RB.getString(this, "FeedTag.readStatus.message",
                            new Integer(statusCode)));
                default:
                    break;
            }
        } catch (Exception e) {
            // Rewraps every exception, including the IOException thrown above, so callers only
            // ever see IOException carrying the localized message.
            throw new IOException(e.getLocalizedMessage());
        }
    }

    /**
     * Guesses from the source name first; for sniffing, URLConnection reads the first bytes using
     * mark and reset, leaving the stream at its start.
     */
    private String getContentType(String name, InputStream is) {
        String cType = MimeTypeUtils.guessMimeType(name);
        if (cType == null)
            try {
                cType =  URLConnection.guessContentTypeFromStream(is);
            } catch (IOException e) {}
        return cType;
    }

    /**
     * Static so the static enclosure copier can call it; it throws as soon as the request monitor
     * reports a timeout, using the static tagName.
     */
    public static void checkTimeout() throws coldfusion.runtime.RequestTimedOutException {
        if (RequestMonitor.isRequestTimedOut()) {
            throw new coldfusion.runtime.RequestTimedOutException(tagName);
        }
    }

    /**
     * Non-static inner class, so only instance methods such as readFeed can create it; carries the
     * I/O error text.
     */
    public class UnableToReadSourceURLException extends FeedSyndicationException {
        public String message;

        public UnableToReadSourceURLException(String message) {
            this.message = message;
        }
    }

    /**
     * Inner class raised by getInputStream when the source is not a syntactically valid URL.
     */
    public class InvalidURLException extends FeedSyndicationException {

    }

    /**
     * Static so code with no FeedReader instance can create it; carries the rejected enclosure
     * URL.
     */
    public static class InvalidURLEnclosureException extends FeedSyndicationException {
        public String url;

        public InvalidURLEnclosureException(String url) {
            this.url = url;
        }
    }

    /**
     * Raised by getInputStream when the feed host refuses the connection.
     */
    public static class ConnectionRefusedException extends FeedSyndicationException {

    }

    /**
     * Carries the message of an IllegalArgumentException raised while parsing the feed.
     */
    public class FeedParseException extends FeedSyndicationException {
        public String msg;

        public FeedParseException(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Carries the message of a ROME FeedException raised while parsing the feed.
     */
    public class FeedParseSourceException extends FeedSyndicationException {
        public String msg;

        public FeedParseSourceException(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Static exception carrying the enclosure URL in its public field.
     */
    public static class UnableToDetermineEnclosureFileNameException extends FeedSyndicationException {
        public String url;

        public UnableToDetermineEnclosureFileNameException(String url) {
            this.url = url;
        }
    }

    /**
     * Static exception carrying the enclosure URL in its public field.
     */
    public static class EnclosureFileNotFoundException extends FeedSyndicationException {

        public String url;

        public EnclosureFileNotFoundException(String url) {
            this.url = url;
        }

    }

    /**
     * Holds both the enclosure URL and an error message, unlike the other enclosure exceptions.
     */
    public static class UnableToSaveEnclosureException extends FeedSyndicationException {
        public String url;
        public String message;

        public UnableToSaveEnclosureException(String url, String message) {
            this.url = url;
            this.message = message;
        }
    }

    /**
     * Raised by saveEnclosures with the directory's absolute path.
     */
    public static class EnclosureDirectoryDoesNotExistException extends FeedSyndicationException {
        public String dir;

        public EnclosureDirectoryDoesNotExistException(String dir) {
            this.dir = dir;
        }
    }

    /**
     * Raised by saveEnclosures when the directory exists but cannot be written.
     */
    public static class NoWritePermissionEnclosureDirectoryException extends FeedSyndicationException {
        public String dir;

        public NoWritePermissionEnclosureDirectoryException(String dir) {
            this.dir = dir;
        }
    }

    /**
     * Raised, or logged as a warning when enclosure errors are ignored, by getUrlContents with the
     * absolute path of the existing file.
     */
    public static class EnclosureFileAlreadyExistsException extends FeedSyndicationException {
        public String file;

        public EnclosureFileAlreadyExistsException(String file) {
            this.file = file;
        }
    }

    /**
     * Raised by readFeed for a local file, with the file's absolute path instead of the I/O
     * message.
     */
    public static class UnableToReadSourceFileException extends FeedSyndicationException {
        public String file;

        public UnableToReadSourceFileException(String file) {
            this.file = file;
        }
    }

    /**
     * Raised by getFeedXML when ROME cannot serialize the parsed feed.
     */
    public static class InvalidFeedException extends FeedSyndicationException {
        public String message;

        public InvalidFeedException(String message) {
            this.message = message;
        }
    }

    /**
     * Raised by getInputStream when a network read or connect is interrupted, including socket
     * timeouts.
     */
    public static class FeedReadTimeoutException extends FeedSyndicationException {

    }

}
