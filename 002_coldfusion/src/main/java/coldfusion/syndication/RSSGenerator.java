/*
 * Fills this RSS channel (a ROME Channel) from CFML data so it can be written out as a feed. Both
 * createRSSChannel forms first copy the channel fields from a struct through setChannel. They then
 * build the items, either from the struct's "item" array through createItem or as one Item per
 * query row, reading each column through the column map. Nested values must be structs or maps,
 * and struct converts them. A single category or enclosure counts as a one-element list. The item
 * keys are the ones RSSParser.getItemsAsArray writes, so a parsed feed's data can be fed back in.
 */
package coldfusion.syndication;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.sun.syndication.feed.rss.Category;
import com.sun.syndication.feed.rss.Channel;
import com.sun.syndication.feed.rss.Description;
import com.sun.syndication.feed.rss.Enclosure;
import com.sun.syndication.feed.rss.Guid;
import com.sun.syndication.feed.rss.Image;
import com.sun.syndication.feed.rss.Item;
import com.sun.syndication.feed.rss.Source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * An RSS 2.0 channel built from CFML data: a struct shaped as the reader gives it (channel fields
 * and an "item" array), or channel fields plus a query of items (FeedTable columns, renamed
 * through the column map).
 */
public class RSSGenerator extends Channel {

    /**
     * Namespace of the per-item elements that the query form adds when the query has iTunes
     * columns.
     */
    static final Namespace ITUNES = Namespace.getNamespace("itunes", "http://www.itunes.com/dtds/podcast-1.0.dtd");

    /**
     * Without an "item" key, setItems is never called. A value that isn't a List fails with an
     * error naming "item" and "Array", and each element must be a struct or map.
     */
    public void createRSSChannel(Struct feedStruct, String feedType) {
        setChannel(feedStruct, feedType);
        Object items = feedStruct.get("item");
        if (items != null) {
            if (!(items instanceof List)) {
                throw new FeedGenerator.InvalidAttributeTypeException("item", "Array");
            }
            List result = new ArrayList();
            for (Iterator it = ((List) items).iterator(); it.hasNext();) {
                result.add(createItem(struct(it.next(), "item")));
            }
            setItems(result);
        }
    }

    /**
     * Each row is selected with setCurrentRow before its columns are read, and an empty query
     * gives an empty item list. Whether iTunes elements are written is decided once, by the
     * presence of an ITUNES_AUTHOR column. Without that column, the other iTunes columns are
     * ignored.
     */
    public void createRSSChannel(Struct feedMetadata, QueryTable feedQuery, Struct columnMap, String feedType) {
        setChannel(feedMetadata, feedType);
        boolean iTunes = feedQuery.getColumn("ITUNES_AUTHOR") != null;
        List result = new ArrayList();
        for (int r = 0; r < feedQuery.getRecordCount(); r++) {
            feedQuery.setCurrentRow(r);
            Item item = new Item();
            item.setTitle(col(feedQuery, "TITLE", columnMap));
            item.setLink(col(feedQuery, "RSSLINK", columnMap));
            // Description, category, guid, source and enclosure are built only when their main
            // column has a value. Their companion column (CONTENTTYPE, CATEGORYSCHEME and so on)
            // is then read and may be null.
            String content = col(feedQuery, "CONTENT", columnMap);
            if (content != null) {
                Description d = new Description();
                d.setValue(content);
                d.setType(col(feedQuery, "CONTENTTYPE", columnMap));
                item.setDescription(d);
            }
            item.setAuthor(col(feedQuery, "AUTHOREMAIL", columnMap));
            item.setComments(col(feedQuery, "COMMENTS", columnMap));
            // Dates bypass col: the raw column value goes to getDate together with the column
            // name.
            item.setPubDate(FeedGenerator.getDate(FeedGenerator.getColumnValue(feedQuery, "PUBLISHEDDATE", columnMap, false), "PUBLISHEDDATE"));
            item.setExpirationDate(FeedGenerator.getDate(FeedGenerator.getColumnValue(feedQuery, "EXPIRATIONDATE", columnMap, false), "EXPIRATIONDATE"));
            String cat = col(feedQuery, "CATEGORYLABEL", columnMap);
            if (cat != null) {
                Category c = new Category();
                c.setValue(cat);
                c.setDomain(col(feedQuery, "CATEGORYSCHEME", columnMap));
                item.getCategories().add(c);
            }
            String id = col(feedQuery, "ID", columnMap);
            if (id != null) {
                Guid g = new Guid();
                g.setValue(id);
                String perma = col(feedQuery, "IDPERMALINK", columnMap);
                // A missing IDPERMALINK means a permalink; otherwise Boolean.valueOf decides. So
                // "TRUE" gives true, while "yes" or "1" give false.
                g.setPermaLink(perma == null || Boolean.valueOf(perma).booleanValue());
                item.setGuid(g);
            }
            String source = col(feedQuery, "SOURCE", columnMap);
            if (source != null) {
                Source s = new Source();
                s.setValue(source);
                s.setUrl(col(feedQuery, "SOURCEURL", columnMap));
                item.setSource(s);
            }
            String href = col(feedQuery, "LINKHREF", columnMap);
            if (href != null) {
                Enclosure e = new Enclosure();
                e.setUrl(href);
                e.setType(col(feedQuery, "LINKTYPE", columnMap));
                // The length is trimmed and parsed as a long, so " 2048 " gives 2048, while "2 KB"
                // fails with an error naming LINKLENGTH and "Number".
                String length = col(feedQuery, "LINKLENGTH", columnMap);
                if (length != null) {
                    try {
                        e.setLength(Long.parseLong(length.trim()));
                    } catch (NumberFormatException ex) {
                        throw new FeedGenerator.InvalidAttributeTypeException("LINKLENGTH", "Number");
                    }
                }
                item.getEnclosures().add(e);
            }
            if (iTunes) {
                List markup = new ArrayList();
                for (int i = 0; i < FeedTable.iTunesOnly.length; i++) {
                    String value = col(feedQuery, FeedTable.iTunesOnly[i], columnMap);
                    if (value != null) {
                        // The element name is the column name without its first seven characters,
                        // lowercased, so a column ITUNES_AUTHOR would give <author> in the itunes
                        // namespace. Empty columns add no element, but the item still gets the
                        // list, even when it is empty.
                        markup.add(new Element(FeedTable.iTunesOnly[i].substring(7).toLowerCase(), ITUNES).setText(value));
                    }
                }
                item.setForeignMarkup(markup);
            }
            result.add(item);
        }
        setItems(result);
    }

    /**
     * Text columns go through the column map and then checkBlankValue, and the null tests in the
     * row loop are made on this result.
     */
    private static String col(QueryTable q, String name, Struct columnMap) {
        return FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(q, name, columnMap));
    }

    /**
     * Shared by both forms. The feed type is lowercased, so "RSS_2.0" becomes "rss_2.0". ttl,
     * width and height are set only when present, so the Channel defaults stay otherwise.
     */
    private void setChannel(Struct s, String feedType) {
        setFeedType(feedType.toLowerCase());
        setTitle(FeedGenerator.getString(s, "title"));
        setLink(FeedGenerator.getString(s, "link"));
        setDescription(FeedGenerator.getString(s, "description"));
        setLanguage(FeedGenerator.getString(s, "language"));
        setCopyright(FeedGenerator.getString(s, "copyright"));
        setManagingEditor(FeedGenerator.getString(s, "managingEditor"));
        setWebMaster(FeedGenerator.getString(s, "webMaster"));
        setPubDate(FeedGenerator.getDate(s, "pubDate"));
        setLastBuildDate(FeedGenerator.getDate(s, "lastBuildDate"));
        setGenerator(FeedGenerator.getString(s, "generator"));
        setDocs(FeedGenerator.getString(s, "docs"));
        setRating(FeedGenerator.getString(s, "rating"));
        Integer ttl = FeedGenerator.getInteger(s, "ttl");
        if (ttl != null) {
            setTtl(ttl.intValue());
        }
        setCategories(categories(s.get("category")));
        Object img = s.get("image");
        if (img != null) {
            Struct is = struct(img, "image");
            Image image = new Image();
            image.setTitle(FeedGenerator.getString(is, "title"));
            image.setUrl(FeedGenerator.getString(is, "url"));
            image.setLink(FeedGenerator.getString(is, "link"));
            image.setDescription(FeedGenerator.getString(is, "description"));
            Integer w = FeedGenerator.getInteger(is, "width");
            Integer h = FeedGenerator.getInteger(is, "height");
            if (w != null) image.setWidth(w.intValue());
            if (h != null) image.setHeight(h.intValue());
            setImage(image);
        }
    }

    /**
     * description and guid may each be a plain value taken as the text, or a struct. For
     * description the struct holds value and type; for guid it holds value and isPermaLink. source
     * must always be a struct with value and url.
     */
    private static Item createItem(Struct s) {
        Item item = new Item();
        item.setTitle(FeedGenerator.getString(s, "title"));
        item.setLink(FeedGenerator.getString(s, "link"));
        Object desc = s.get("description");
        if (desc != null) {
            Description d = new Description();
            if (desc instanceof Map) {
                Struct ds = struct(desc, "description");
                d.setValue(FeedGenerator.getString(ds, "value"));
                d.setType(FeedGenerator.getString(ds, "type"));
            } else {
                d.setValue(FeedGenerator.getString(s, "description"));
            }
            item.setDescription(d);
        }
        item.setAuthor(FeedGenerator.getString(s, "author"));
        item.setComments(FeedGenerator.getString(s, "comments"));
        item.setPubDate(FeedGenerator.getDate(s, "pubDate"));
        item.setExpirationDate(FeedGenerator.getDate(s, "expirationDate"));
        item.setCategories(categories(s.get("category")));
        Object guid = s.get("guid");
        if (guid != null) {
            Guid g = new Guid();
            if (guid instanceof Map) {
                Struct gs = struct(guid, "guid");
                g.setValue(FeedGenerator.getString(gs, "value"));
                Object perma = gs.get("isPermaLink");
                // isPermaLink is compared as text, so true, "true" and "TRUE" all give true and
                // any other value gives false. A missing key also gives true.
                g.setPermaLink(perma == null || Boolean.valueOf(perma.toString()).booleanValue());
            } else {
                g.setValue(FeedGenerator.getString(s, "guid"));
            }
            item.setGuid(g);
        }
        Object src = s.get("source");
        if (src != null) {
            Struct ss = struct(src, "source");
            Source source = new Source();
            source.setValue(FeedGenerator.getString(ss, "value"));
            source.setUrl(FeedGenerator.getString(ss, "url"));
            item.setSource(source);
        }
        Object encs = s.get("enclosure");
        if (encs != null) {
            // A single enclosure struct is wrapped in a one-element list so that both shapes go
            // through the same loop. length is optional.
            List list = encs instanceof List ? (List) encs : java.util.Collections.singletonList(encs);
            for (Iterator it = list.iterator(); it.hasNext();) {
                Struct es = struct(it.next(), "enclosure");
                Enclosure e = new Enclosure();
                e.setUrl(FeedGenerator.getString(es, "url"));
                e.setType(FeedGenerator.getString(es, "type"));
                Long length = FeedGenerator.getLong(es, "length");
                if (length != null) e.setLength(length.longValue());
                item.getEnclosures().add(e);
            }
        }
        return item;
    }

    /**
     * Turns one category struct, or a list of them, into Category objects. null gives an empty
     * list, so setCategories always receives a list.
     */
    private static List categories(Object cats) {
        List result = new ArrayList();
        if (cats != null) {
            List list = cats instanceof List ? (List) cats : java.util.Collections.singletonList(cats);
            for (Iterator it = list.iterator(); it.hasNext();) {
                Struct cs = struct(it.next(), "category");
                Category c = new Category();
                c.setValue(FeedGenerator.getString(cs, "value"));
                c.setDomain(FeedGenerator.getString(cs, "domain"));
                result.add(c);
            }
        }
        return result;
    }

    /** A nested value that must be a struct; a plain map is copied into one. */
    static Struct struct(Object value, String name) {
        // A Struct is returned itself, not copied, so changes show in the caller's data. Anything
        // that is neither Struct nor Map fails with an error naming the attribute and "Struct",
        // for example a string given for "image".
        if (value instanceof Struct) {
            return (Struct) value;
        }
        if (value instanceof Map) {
            Struct s = new Struct();
            s.putAll((Map) value);
            return s;
        }
        throw new FeedGenerator.InvalidAttributeTypeException(name, "Struct");
    }
}
