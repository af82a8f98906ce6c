/*
 * Turns a parsed RSS channel into CFML values: the channel fields as a struct, the items as either
 * an array of structs or a query table with one row per item, and item enclosures downloaded to a
 * folder. AtomParser reuses its static put and set helpers, which skip nulls and convert dates,
 * and its saveEnclosure download routine. The channel's ttl and the image width and height are
 * kept only when positive. Image, text input, guid and source become sub-structs that are present
 * only when the channel or item has them.
 */
package coldfusion.syndication;

import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.vfs.VFSFileFactory;

import com.sun.syndication.feed.rss.Category;
import com.sun.syndication.feed.rss.Channel;
import com.sun.syndication.feed.rss.Enclosure;
import com.sun.syndication.feed.rss.Image;
import com.sun.syndication.feed.rss.Item;
import com.sun.syndication.feed.rss.TextInput;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An RSS channel as CFML data: the channel's fields as a struct, its items as an array of
 * structs or as a query (columns of FeedTable), and its enclosures saved to a folder.
 */
public class RSSParser {

    public static Struct getMetadataAsStruct(Channel channel) {
        Struct s = new Struct();
        // The version goes in directly, bypassing the null check of put.
        s.put("version", channel.getFeedType());
        put(s, "title", channel.getTitle());
        put(s, "link", channel.getLink());
        put(s, "description", channel.getDescription());
        put(s, "language", channel.getLanguage());
        put(s, "copyright", channel.getCopyright());
        put(s, "managingEditor", channel.getManagingEditor());
        put(s, "webMaster", channel.getWebMaster());
        put(s, "pubDate", channel.getPubDate());
        put(s, "lastBuildDate", channel.getLastBuildDate());
        put(s, "generator", channel.getGenerator());
        put(s, "docs", channel.getDocs());
        put(s, "rating", channel.getRating());
        // A ttl of 0 or less counts as unset and leaves the key out.
        if (channel.getTtl() > 0) {
            s.put("ttl", new Integer(channel.getTtl()));
        }
        if (!channel.getCategories().isEmpty()) {
            s.put("category", categories(channel.getCategories()));
        }
        Image image = channel.getImage();
        if (image != null) {
            Struct i = new Struct();
            put(i, "title", image.getTitle());
            put(i, "url", image.getUrl());
            put(i, "link", image.getLink());
            put(i, "description", image.getDescription());
            if (image.getWidth() > 0) i.put("width", new Integer(image.getWidth()));
            if (image.getHeight() > 0) i.put("height", new Integer(image.getHeight()));
            s.put("image", i);
        }
        TextInput ti = channel.getTextInput();
        if (ti != null) {
            Struct t = new Struct();
            put(t, "title", ti.getTitle());
            put(t, "description", ti.getDescription());
            put(t, "name", ti.getName());
            put(t, "link", ti.getLink());
            s.put("textInput", t);
        }
        // Skip hours and skip days become arrays of strings through list.
        if (!channel.getSkipHours().isEmpty()) {
            s.put("skipHours", list(channel.getSkipHours()));
        }
        if (!channel.getSkipDays().isEmpty()) {
            s.put("skipDays", list(channel.getSkipDays()));
        }
        return s;
    }

    public static Array getItemsAsArray(Channel channel) {
        Array items = new Array();
        for (Iterator it = channel.getItems().iterator(); it.hasNext();) {
            Item item = (Item) it.next();
            Struct s = new Struct();
            put(s, "title", item.getTitle());
            put(s, "link", item.getLink());
            if (item.getDescription() != null) {
                Struct d = new Struct();
                put(d, "value", item.getDescription().getValue());
                put(d, "type", item.getDescription().getType());
                s.put("description", d);
            }
            put(s, "author", item.getAuthor());
            put(s, "comments", item.getComments());
            put(s, "pubDate", item.getPubDate());
            put(s, "expirationDate", item.getExpirationDate());
            if (!item.getCategories().isEmpty()) {
                s.put("category", categories(item.getCategories()));
            }
            // isPermaLink is stored as a Boolean even when the guid has no value.
            if (item.getGuid() != null) {
                Struct g = new Struct();
                put(g, "value", item.getGuid().getValue());
                g.put("isPermaLink", Boolean.valueOf(item.getGuid().isPermaLink()));
                s.put("guid", g);
            }
            if (item.getSource() != null) {
                Struct src = new Struct();
                put(src, "value", item.getSource().getValue());
                put(src, "url", item.getSource().getUrl());
                s.put("source", src);
            }
            if (!item.getEnclosures().isEmpty()) {
                Array encs = new Array();
                for (Iterator e = item.getEnclosures().iterator(); e.hasNext();) {
                    Enclosure enc = (Enclosure) e.next();
                    Struct es = new Struct();
                    put(es, "url", enc.getUrl());
                    put(es, "type", enc.getType());
                    // Every enclosure gets a length, including 0, unlike the optional ttl and
                    // image sizes.
                    es.put("length", new Long(enc.getLength()));
                    encs.add(es);
                }
                s.put("enclosure", encs);
            }
            items.add(s);
        }
        return items;
    }

    /**
     * One row an item. Of several categories or enclosures the row holds the first; the text of
     * the item is its description.
     */
    public static QueryTable getItemsAsQuery(Channel channel) {
        List items = channel.getItems();
        // Rows follow item order; r counts from 0 and set shifts it to the table's row numbers.
        QueryTable q = new QueryTable(items.size(), FeedTable.columnNames);
        for (int r = 0; r < items.size(); r++) {
            // The column names come from the shared FeedTable set, so the item's link goes to
            // RSSLINK, its description to CONTENT and CONTENTTYPE, and its author to AUTHOREMAIL.
            Item item = (Item) items.get(r);
            set(q, r, "TITLE", item.getTitle());
            set(q, r, "RSSLINK", item.getLink());
            if (item.getDescription() != null) {
                set(q, r, "CONTENT", item.getDescription().getValue());
                set(q, r, "CONTENTTYPE", item.getDescription().getType());
            }
            set(q, r, "AUTHOREMAIL", item.getAuthor());
            set(q, r, "COMMENTS", item.getComments());
            set(q, r, "PUBLISHEDDATE", item.getPubDate());
            set(q, r, "EXPIRATIONDATE", item.getExpirationDate());
            if (!item.getCategories().isEmpty()) {
                // Only the first category is used: its value fills CATEGORYLABEL and its domain
                // fills CATEGORYSCHEME.
                Category c = (Category) item.getCategories().get(0);
                set(q, r, "CATEGORYLABEL", c.getValue());
                set(q, r, "CATEGORYSCHEME", c.getDomain());
            }
            // IDPERMALINK holds the string "true" or "false".
            if (item.getGuid() != null) {
                set(q, r, "ID", item.getGuid().getValue());
                set(q, r, "IDPERMALINK", String.valueOf(item.getGuid().isPermaLink()));
            }
            if (item.getSource() != null) {
                set(q, r, "SOURCE", item.getSource().getValue());
                set(q, r, "SOURCEURL", item.getSource().getUrl());
            }
            if (!item.getEnclosures().isEmpty()) {
                // Only the first enclosure fills the LINK columns, and LINKLENGTH is written even
                // when it is 0.
                Enclosure enc = (Enclosure) item.getEnclosures().get(0);
                set(q, r, "LINKHREF", enc.getUrl());
                set(q, r, "LINKTYPE", enc.getType());
                set(q, r, "LINKLENGTH", String.valueOf(enc.getLength()));
            }
        }
        return q;
    }

    public static void saveEnclosures(Channel channel, String enclosureDir, boolean overwrite,
            boolean ignoreError, String userAgent, int timeout) {
        // Every enclosure of every item is fetched in turn, with no rel filter as in the Atom
        // version.
        for (Iterator it = channel.getItems().iterator(); it.hasNext();) {
            for (Iterator e = ((Item) it.next()).getEnclosures().iterator(); e.hasNext();) {
                saveEnclosure(((Enclosure) e.next()).getUrl(), enclosureDir, overwrite, ignoreError, userAgent, timeout);
            }
        }
    }

    /**
     * Downloads one enclosure into the folder under the last segment of its URL path. Without
     * overwrite an existing file is an error; with ignoreError failures are skipped. The feed's
     * timeout (milliseconds, 0 for none) bounds the connect and each read.
     */
    static void saveEnclosure(String url, String dir, boolean overwrite, boolean ignoreError, String userAgent, int timeout) {
        try {
            URL u;
            try {
                u = new URL(url);
            } catch (MalformedURLException e) {
                // A URL that does not parse and one whose protocol is not http, https or ftp both
                // raise InvalidURLEnclosureException.
                throw new FeedReader.InvalidURLEnclosureException(url);
            }
            String protocol = u.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol) && !"ftp".equalsIgnoreCase(protocol)) {
                throw new FeedReader.InvalidURLEnclosureException(url);
            }
            String path = u.getPath();
            // Example: the path /media/ep1.mp3 gives the name ep1.mp3. A path ending in a slash,
            // or an empty path, gives "" and fails below. The query string is not part of getPath,
            // so it never enters the name.
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.length() == 0) {
                throw new FeedReader.UnableToDetermineEnclosureFileNameException(url);
            }
            File target = VFSFileFactory.getFileObject(dir, name);
            // The existence check runs before any connection is opened, so a refused overwrite
            // costs no download.
            if (target.exists() && !overwrite) {
                throw new FeedReader.EnclosureFileAlreadyExistsException(target.getPath());
            }
            URLConnection con = u.openConnection();
            // A timeout of 0 or less leaves the connection's defaults in place.
            if (timeout > 0) {
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);
            }
            con.setRequestProperty("User-Agent", userAgent);
            InputStream in;
            // For HTTP URLs, Java's connection throws FileNotFoundException for a missing resource
            // such as a 404. That case gets its own exception, and other I/O errors fall to the
            // outer catch.
            try {
                in = con.getInputStream();
            } catch (java.io.FileNotFoundException e) {
                throw new FeedReader.EnclosureFileNotFoundException(url);
            }
            // Try-with-resources closes both the connection stream and the output file, whether
            // the copy finishes or fails; bytes are copied through an 8 KB buffer.
            try (InputStream is = in; OutputStream out = new BufferedOutputStream(VFSFileFactory.getOutputStream(target))) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // Unless ignoreError is set, any I/O failure while connecting or copying becomes
            // UnableToSaveEnclosureException, carrying the original message.
            if (!ignoreError) {
                throw new FeedReader.UnableToSaveEnclosureException(url, e.getMessage());
            }
        } catch (FeedSyndicationException e) {
            // A FeedSyndicationException is rethrown as is, unless ignoreError is set, in which
            // case it is swallowed.
            if (!ignoreError) {
                throw e;
            }
        }
        // Reached after a successful save or an ignored failure; a thrown error skips it.
        FeedReader.checkTimeout();
    }

    static Array categories(List cats) {
        Array a = new Array();
        for (Iterator it = cats.iterator(); it.hasNext();) {
            Category c = (Category) it.next();
            Struct s = new Struct();
            // RSS categories carry only value and domain.
            put(s, "value", c.getValue());
            put(s, "domain", c.getDomain());
            a.add(s);
        }
        return a;
    }

    static Array list(List values) {
        Array a = new Array();
        for (Iterator it = values.iterator(); it.hasNext();) {
            // Each element is stored in its string form, so a numeric hour such as 23 becomes
            // "23".
            a.add(String.valueOf(it.next()));
        }
        return a;
    }

    /** Puts only a value that is there; dates become CFML dates. */
    static void put(Struct s, String key, Object value) {
        // Dates become OleDateTime so that CFML sees them as dates; a null value leaves the key
        // absent rather than storing null.
        if (value instanceof Date) {
            value = new OleDateTime((Date) value);
        }
        if (value != null) {
            s.put(key, value);
        }
    }

    static void set(QueryTable q, int row, String column, Object value) {
        if (value instanceof Date) {
            value = new OleDateTime((Date) value);
        }
        if (value != null) {
            // Callers count rows from 0, so setField is given row + 1; the column index comes from
            // findColumn by name.
            q.setField(row + 1, q.findColumn(column), value);
        }
    }
}
