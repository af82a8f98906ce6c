/*
 * Turns a parsed Atom feed into CFML values: the feed-level fields as a struct, the entries as
 * either an array of structs or a query table with one row per entry, and enclosure links
 * downloaded to a folder. The struct and array forms share the helpers content, persons,
 * categories, links and linkArray, while the query form writes single columns. Values go through
 * RSSParser's put and set, which drop nulls and turn java.util.Date into CFML dates, so a missing
 * field leaves no key or an empty cell rather than a null.
 */
package coldfusion.syndication;

import static coldfusion.syndication.RSSParser.put;
import static coldfusion.syndication.RSSParser.set;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import com.sun.syndication.feed.atom.Category;
import com.sun.syndication.feed.atom.Content;
import com.sun.syndication.feed.atom.Entry;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.atom.Generator;
import com.sun.syndication.feed.atom.Link;
import com.sun.syndication.feed.atom.Person;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An Atom feed as CFML data: the feed's fields as a struct, its entries as an array of structs
 * or as a query (columns of FeedTable), and the enclosure links saved to a folder.
 */
public class AtomParser {

    public static Struct getMetadataAsStruct(Feed feed) {
        Struct s = new Struct();
        // The version goes in with Struct.put directly, not through the null-skipping put.
        s.put("version", feed.getFeedType());
        // Title and subtitle keep their type, mode and src as well as their text, through content.
        if (feed.getTitleEx() != null) s.put("title", content(feed.getTitleEx()));
        if (feed.getSubtitle() != null) s.put("subtitle", content(feed.getSubtitle()));
        put(s, "id", feed.getId());
        put(s, "updated", feed.getUpdated());
        put(s, "rights", feed.getRights());
        put(s, "icon", feed.getIcon());
        put(s, "logo", feed.getLogo());
        put(s, "xmlbase", feed.getXmlBase());
        put(s, "language", feed.getLanguage());
        if (!feed.getAuthors().isEmpty()) s.put("author", persons(feed.getAuthors()));
        if (!feed.getContributors().isEmpty()) s.put("contributor", persons(feed.getContributors()));
        if (!feed.getCategories().isEmpty()) s.put("category", categories(feed.getCategories()));
        // The merged list holds the alternate links first, then the other links.
        List links = links(feed.getAlternateLinks(), feed.getOtherLinks());
        if (!links.isEmpty()) s.put("link", linkArray(links));
        Generator g = feed.getGenerator();
        if (g != null) {
            Struct gs = new Struct();
            put(gs, "value", g.getValue());
            put(gs, "uri", g.getUrl());
            put(gs, "version", g.getVersion());
            s.put("generator", gs);
        }
        return s;
    }

    public static Array getItemsAsArray(Feed feed) {
        Array entries = new Array();
        // Each entry becomes one struct; unlike the query form, every content, person, category
        // and link is kept, as arrays.
        for (Iterator it = feed.getEntries().iterator(); it.hasNext();) {
            Entry e = (Entry) it.next();
            Struct s = new Struct();
            if (e.getTitleEx() != null) s.put("title", content(e.getTitleEx()));
            put(s, "id", e.getId());
            put(s, "published", e.getPublished());
            put(s, "updated", e.getUpdated());
            put(s, "rights", e.getRights());
            put(s, "xmlbase", e.getXmlBase());
            if (e.getSummary() != null) s.put("summary", content(e.getSummary()));
            if (!e.getContents().isEmpty()) {
                Array c = new Array();
                for (Iterator ci = e.getContents().iterator(); ci.hasNext();) {
                    c.add(content((Content) ci.next()));
                }
                s.put("content", c);
            }
            if (!e.getAuthors().isEmpty()) s.put("author", persons(e.getAuthors()));
            if (!e.getContributors().isEmpty()) s.put("contributor", persons(e.getContributors()));
            if (!e.getCategories().isEmpty()) s.put("category", categories(e.getCategories()));
            List links = links(e.getAlternateLinks(), e.getOtherLinks());
            if (!links.isEmpty()) s.put("link", linkArray(links));
            entries.add(s);
        }
        return entries;
    }

    /** One row an entry; of several links, people or categories the row holds the first. */
    public static QueryTable getItemsAsQuery(Feed feed) {
        List entries = feed.getEntries();
        // The table has one row per entry and the fixed FeedTable column set; each column name
        // used below is looked up in that set by findColumn.
        QueryTable q = new QueryTable(entries.size(), FeedTable.columnNames);
        for (int r = 0; r < entries.size(); r++) {
            Entry e = (Entry) entries.get(r);
            if (e.getTitleEx() != null) {
                set(q, r, "TITLE", e.getTitleEx().getValue());
                set(q, r, "TITLETYPE", e.getTitleEx().getType());
            }
            set(q, r, "ID", e.getId());
            set(q, r, "PUBLISHEDDATE", e.getPublished());
            set(q, r, "UPDATEDDATE", e.getUpdated());
            set(q, r, "RIGHTS", e.getRights());
            set(q, r, "XMLBASE", e.getXmlBase());
            if (e.getSummary() != null) {
                set(q, r, "SUMMARY", e.getSummary().getValue());
                set(q, r, "SUMMARYTYPE", e.getSummary().getType());
                set(q, r, "SUMMARYMODE", e.getSummary().getMode());
                set(q, r, "SUMMARYSRC", e.getSummary().getSrc());
            }
            if (!e.getContents().isEmpty()) {
                // Only the first content fills the CONTENT columns; any later ones appear only in
                // the array form.
                Content c = (Content) e.getContents().get(0);
                set(q, r, "CONTENT", c.getValue());
                set(q, r, "CONTENTTYPE", c.getType());
                set(q, r, "CONTENTMODE", c.getMode());
                set(q, r, "CONTENTSRC", c.getSrc());
            }
            if (!e.getAuthors().isEmpty()) {
                Person p = (Person) e.getAuthors().get(0);
                set(q, r, "AUTHORNAME", p.getName());
                set(q, r, "AUTHOREMAIL", p.getEmail());
                set(q, r, "AUTHORURI", p.getUri());
            }
            if (!e.getContributors().isEmpty()) {
                Person p = (Person) e.getContributors().get(0);
                set(q, r, "CONTRIBUTORNAME", p.getName());
                set(q, r, "CONTRIBUTOREMAIL", p.getEmail());
                set(q, r, "CONTRIBUTORURI", p.getUri());
            }
            if (!e.getCategories().isEmpty()) {
                Category c = (Category) e.getCategories().get(0);
                set(q, r, "CATEGORYTERM", c.getTerm());
                set(q, r, "CATEGORYSCHEME", c.getScheme());
                set(q, r, "CATEGORYLABEL", c.getLabel());
            }
            List links = links(e.getAlternateLinks(), e.getOtherLinks());
            if (!links.isEmpty()) {
                // Example: an entry with one alternate link and two other links fills the LINK
                // columns from the alternate one, since links puts alternates first.
                Link l = (Link) links.get(0);
                set(q, r, "LINKHREF", l.getHref());
                set(q, r, "LINKREL", l.getRel());
                set(q, r, "LINKTYPE", l.getType());
                set(q, r, "LINKTITLE", l.getTitle());
                set(q, r, "LINKHREFLANG", l.getHreflang());
                // Length is written as a string and only when positive, so a zero length leaves
                // LINKLENGTH empty.
                if (l.getLength() > 0) set(q, r, "LINKLENGTH", String.valueOf(l.getLength()));
            }
        }
        return q;
    }

    /** Saves the targets of the entries' links whose rel is "enclosure". */
    public static void saveEnclosures(Feed feed, String enclosureDir, boolean overwrite,
            boolean ignoreError, String userAgent, int timeout) {
        for (Iterator it = feed.getEntries().iterator(); it.hasNext();) {
            Entry e = (Entry) it.next();
            // Both the alternate and the other links are checked, so an enclosure link is found in
            // either list.
            for (Iterator li = links(e.getAlternateLinks(), e.getOtherLinks()).iterator(); li.hasNext();) {
                Link l = (Link) li.next();
                if ("enclosure".equals(l.getRel())) {
                    // Each enclosure is fetched on its own; with ignoreError a failed one is
                    // skipped and the loop continues.
                    RSSParser.saveEnclosure(l.getHref(), enclosureDir, overwrite, ignoreError, userAgent, timeout);
                }
            }
        }
    }

    /**
     * Used for titles, subtitles, summaries and contents alike: value, type, mode and src, each
     * key present only when non-null.
     */
    static Struct content(Content c) {
        Struct s = new Struct();
        put(s, "value", c.getValue());
        put(s, "type", c.getType());
        put(s, "mode", c.getMode());
        put(s, "src", c.getSrc());
        return s;
    }

    /**
     * Builds one struct per person, in list order, with name, email and uri.
     */
    static Array persons(List people) {
        Array a = new Array();
        for (Iterator it = people.iterator(); it.hasNext();) {
            Person p = (Person) it.next();
            Struct s = new Struct();
            put(s, "name", p.getName());
            put(s, "email", p.getEmail());
            put(s, "uri", p.getUri());
            a.add(s);
        }
        return a;
    }

    /**
     * Atom categories carry term, scheme and label, unlike the value and domain of RSS categories.
     */
    static Array categories(List cats) {
        Array a = new Array();
        for (Iterator it = cats.iterator(); it.hasNext();) {
            Category c = (Category) it.next();
            Struct s = new Struct();
            put(s, "term", c.getTerm());
            put(s, "scheme", c.getScheme());
            put(s, "label", c.getLabel());
            a.add(s);
        }
        return a;
    }

    static List links(List alternate, List other) {
        // Copies into a new list so that adding the other links leaves the feed's own alternate
        // list unchanged.
        List all = new ArrayList(alternate);
        all.addAll(other);
        return all;
    }

    static Array linkArray(List links) {
        Array a = new Array();
        for (Iterator it = links.iterator(); it.hasNext();) {
            Link l = (Link) it.next();
            Struct s = new Struct();
            put(s, "href", l.getHref());
            put(s, "rel", l.getRel());
            put(s, "type", l.getType());
            put(s, "title", l.getTitle());
            put(s, "hreflang", l.getHreflang());
            // Length is stored as a Long here but as a string in the query form; in both it
            // appears only when positive.
            if (l.getLength() > 0) s.put("length", new Long(l.getLength()));
            a.add(s);
        }
        return a;
    }
}
