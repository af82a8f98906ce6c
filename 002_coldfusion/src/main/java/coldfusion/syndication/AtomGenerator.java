/*
 * Fills this object, a ROME Atom Feed, from CFML values in one of two ways. One way reads a struct
 * whose fields and "entry" array have the shape AtomParser produces. The other reads feed metadata
 * plus a query that gives one entry per row, with cells looked up through the column map. Both
 * ways call setFeed first for the feed-level fields, then build Entry objects and replace the
 * entry list. Shared helpers turn strings or structs into Content, Person, Category and Link
 * objects.
 */
package coldfusion.syndication;

import static coldfusion.syndication.RSSGenerator.struct;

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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An Atom 1.0 feed built from CFML data: a struct shaped as the reader gives it (feed fields and
 * an "entry" array), or feed fields plus a query of entries (FeedTable columns, renamed through
 * the column map). In a query, a cell of the link columns may list several links, comma
 * separated; the link columns then give the same number of values.
 */
public class AtomGenerator extends Feed {

    /**
     * If there is no "entry" key, the entries are left as they are. Any value that is not a List
     * fails with InvalidAttributeTypeException naming Array. In that case setFeed has already run
     * but no entries are set.
     */
    public void createATOMFeed(Struct feedStruct, String feedType) {
        setFeed(feedStruct, feedType);
        Object entries = feedStruct.get("entry");
        if (entries != null) {
            if (!(entries instanceof List)) {
                throw new FeedGenerator.InvalidAttributeTypeException("entry", "Array");
            }
            List result = new ArrayList();
            for (Iterator it = ((List) entries).iterator(); it.hasNext();) {
                result.add(createEntry(struct(it.next(), "entry")));
            }
            setEntries(result);
        }
    }

    /**
     * Walks rows 0 to getRecordCount() - 1, and each row becomes exactly one Entry, even a row
     * whose cells are all empty. An exception in any row stops the method before setEntries, so no
     * entries are set.
     */
    public void createATOMFeed(Struct feedMetadata, QueryTable feedQuery, Struct columnMap, String feedType) {
        setFeed(feedMetadata, feedType);
        List result = new ArrayList();
        for (int r = 0; r < feedQuery.getRecordCount(); r++) {
            // The col and date helpers read the query's current row, so this call must come before
            // any cell of row r is read.
            feedQuery.setCurrentRow(r);
            Entry e = new Entry();
            String title = col(feedQuery, "TITLE", columnMap);
            if (title != null) {
                // A title with no TITLETYPE gets type text from content(). A title's mode and src
                // are never taken from the query.
                e.setTitleEx(content(title, col(feedQuery, "TITLETYPE", columnMap), null, null));
            }
            e.setId(col(feedQuery, "ID", columnMap));
            e.setPublished(date(feedQuery, "PUBLISHEDDATE", columnMap));
            e.setUpdated(date(feedQuery, "UPDATEDDATE", columnMap));
            e.setRights(col(feedQuery, "RIGHTS", columnMap));
            e.setXmlBase(col(feedQuery, "XMLBASE", columnMap));
            // Summary and content take a single value per row. Unlike the link columns, their
            // cells are not split on commas.
            String summary = col(feedQuery, "SUMMARY", columnMap);
            if (summary != null) {
                e.setSummary(content(summary, col(feedQuery, "SUMMARYTYPE", columnMap), col(feedQuery, "SUMMARYMODE", columnMap),
                        col(feedQuery, "SUMMARYSRC", columnMap)));
            }
            String body = col(feedQuery, "CONTENT", columnMap);
            if (body != null) {
                e.setContents(Collections.singletonList(content(body, col(feedQuery, "CONTENTTYPE", columnMap),
                        col(feedQuery, "CONTENTMODE", columnMap), col(feedQuery, "CONTENTSRC", columnMap))));
            }
            String author = col(feedQuery, "AUTHORNAME", columnMap);
            // Author, contributor and category each depend on their lead column: name for people,
            // term for categories. If the lead column is empty, the row's email, uri, scheme or
            // label cells for that group are ignored.
            if (author != null) {
                e.setAuthors(Collections.singletonList(person(author, col(feedQuery, "AUTHOREMAIL", columnMap), col(feedQuery, "AUTHORURI", columnMap))));
            }
            String contributor = col(feedQuery, "CONTRIBUTORNAME", columnMap);
            if (contributor != null) {
                e.setContributors(Collections.singletonList(person(contributor, col(feedQuery, "CONTRIBUTOREMAIL", columnMap),
                        col(feedQuery, "CONTRIBUTORURI", columnMap))));
            }
            String term = col(feedQuery, "CATEGORYTERM", columnMap);
            if (term != null) {
                Category c = new Category();
                c.setTerm(term);
                c.setScheme(col(feedQuery, "CATEGORYSCHEME", columnMap));
                c.setLabel(col(feedQuery, "CATEGORYLABEL", columnMap));
                e.setCategories(Collections.singletonList(c));
            }
            String hrefs = col(feedQuery, "LINKHREF", columnMap);
            if (hrefs != null) {
                // Each comma-separated href becomes one trimmed Link. For example, "a.mp3, b.mp3"
                // gives two links, and every other link column that is present must then hold two
                // values.
                String[] href = hrefs.split(",");
                String[] rel = values(feedQuery, "LINKREL", columnMap, href.length);
                String[] type = values(feedQuery, "LINKTYPE", columnMap, href.length);
                String[] ltitle = values(feedQuery, "LINKTITLE", columnMap, href.length);
                String[] lang = values(feedQuery, "LINKHREFLANG", columnMap, href.length);
                String[] length = values(feedQuery, "LINKLENGTH", columnMap, href.length);
                List links = new ArrayList();
                for (int i = 0; i < href.length; i++) {
                    Link l = new Link();
                    l.setHref(href[i].trim());
                    // A link column that is missing from the row leaves that attribute null on
                    // every link. A column that is present supplies its value i to link i.
                    l.setRel(rel == null ? null : rel[i].trim());
                    l.setType(type == null ? null : type[i].trim());
                    l.setTitle(ltitle == null ? null : ltitle[i].trim());
                    l.setHreflang(lang == null ? null : lang[i].trim());
                    if (length != null) {
                        try {
                            // Each LINKLENGTH value must parse as a long, for example "1024,
                            // 2048". A value such as "1kb" throws InvalidAttributeTypeException
                            // naming Number.
                            l.setLength(Long.parseLong(length[i].trim()));
                        } catch (NumberFormatException ex) {
                            throw new FeedGenerator.InvalidAttributeTypeException("LINKLENGTH", "Number");
                        }
                    }
                    links.add(l);
                }
                // Links built from the query go to the other-links list, never to the alternate
                // links.
                e.setOtherLinks(links);
            }
            result.add(e);
        }
        setEntries(result);
    }

    private static String col(QueryTable q, String name, Struct columnMap) {
        return FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(q, name, columnMap));
    }

    private static java.util.Date date(QueryTable q, String name, Struct columnMap) {
        return FeedGenerator.getDate(FeedGenerator.checkBlankValue(FeedGenerator.getColumnValue(q, name, columnMap, false), false), name);
    }

    /** The comma separated values of a link column, which must number as many as the links. */
    private static String[] values(QueryTable q, String name, Struct columnMap, int count) {
        String v = col(q, name, columnMap);
        if (v == null) {
            return null;
        }
        // A limit of -1 keeps trailing empty strings, so "x," counts as two values, the second one
        // empty.
        String[] parts = v.split(",", -1);
        // A count mismatch, such as three LINKHREF values against two LINKREL values, throws
        // UnequalColumnValuesException naming the column.
        if (parts.length != count) {
            throw new FeedGenerator.UnequalColumnValuesException(name);
        }
        return parts;
    }

    private void setFeed(Struct s, String feedType) {
        // The feed type is lower-cased before it is stored, so "ATOM_1.0" is stored as "atom_1.0".
        setFeedType(feedType.toLowerCase());
        Content title = content(s, "title");
        // Title and subtitle are set only when their keys hold a value, so a missing key keeps the
        // Feed's existing value.
        if (title != null) setTitleEx(title);
        Content subtitle = content(s, "subtitle");
        if (subtitle != null) setSubtitle(subtitle);
        setId(FeedGenerator.getString(s, "id"));
        setUpdated(FeedGenerator.getDate(s, "updated"));
        setRights(FeedGenerator.getString(s, "rights"));
        setIcon(FeedGenerator.getString(s, "icon"));
        setLogo(FeedGenerator.getString(s, "logo"));
        setXmlBase(FeedGenerator.getString(s, "xmlbase"));
        setLanguage(FeedGenerator.getString(s, "language"));
        // The list setters always receive a list from persons, categories and links. The list is
        // empty when the key is missing.
        setAuthors(persons(s.get("author"), "author"));
        setContributors(persons(s.get("contributor"), "contributor"));
        setCategories(categories(s.get("category")));
        setOtherLinks(links(s.get("link")));
        Object g = s.get("generator");
        if (g != null) {
            Generator gen = new Generator();
            // The generator may be a struct of value, uri and version, or a plain value that
            // becomes only the generator's text.
            if (g instanceof Map) {
                Struct gs = struct(g, "generator");
                gen.setValue(FeedGenerator.getString(gs, "value"));
                gen.setUrl(FeedGenerator.getString(gs, "uri"));
                gen.setVersion(FeedGenerator.getString(gs, "version"));
            } else {
                gen.setValue(FeedGenerator.getString(s, "generator"));
            }
            setGenerator(gen);
        }
    }

    private static Entry createEntry(Struct s) {
        Entry e = new Entry();
        Content title = content(s, "title");
        if (title != null) e.setTitleEx(title);
        e.setId(FeedGenerator.getString(s, "id"));
        e.setPublished(FeedGenerator.getDate(s, "published"));
        e.setUpdated(FeedGenerator.getDate(s, "updated"));
        e.setRights(FeedGenerator.getString(s, "rights"));
        e.setXmlBase(FeedGenerator.getString(s, "xmlbase"));
        Content summary = content(s, "summary");
        if (summary != null) e.setSummary(summary);
        Object contents = s.get("content");
        if (contents != null) {
            List list = new ArrayList();
            // Content may be an array. Each element, whether a string or a struct, is wrapped in a
            // one-key struct so that content() handles it. Any other value gives a single Content.
            if (contents instanceof List) {
                for (Iterator it = ((List) contents).iterator(); it.hasNext();) {
                    Struct cs = new Struct();
                    cs.put("content", it.next());
                    list.add(content(cs, "content"));
                }
            } else {
                list.add(content(s, "content"));
            }
            e.setContents(list);
        }
        e.setAuthors(persons(s.get("author"), "author"));
        e.setContributors(persons(s.get("contributor"), "contributor"));
        e.setCategories(categories(s.get("category")));
        e.setOtherLinks(links(s.get("link")));
        return e;
    }

    /** A text construct given as a string, or as a struct of value, type, mode and src. */
    private static Content content(Struct s, String name) {
        Object v = s.get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Map) {
            Struct cs = struct(v, name);
            return content(FeedGenerator.getString(cs, "value"), FeedGenerator.getString(cs, "type"),
                    FeedGenerator.getString(cs, "mode"), FeedGenerator.getString(cs, "src"));
        }
        // A plain value is read back through getString and gets type text, with no mode or src.
        return content(FeedGenerator.getString(s, name), null, null, null);
    }

    private static Content content(String value, String type, String mode, String src) {
        Content c = new Content();
        c.setValue(value);
        // The type defaults to text when none is given. The mode is set only when given, so
        // otherwise the Content keeps its own default.
        c.setType(type == null ? "text" : type);
        if (mode != null) {
            c.setMode(mode);
        }
        c.setSrc(src);
        return c;
    }

    private static Person person(String name, String email, String uri) {
        Person p = new Person();
        p.setName(name);
        p.setEmail(email);
        p.setUri(uri);
        return p;
    }

    private static List asList(Object v) {
        // Lets author, contributor, category and link be given either as one value or as an array.
        // A single value becomes a one-element list.
        return v instanceof List ? (List) v : Collections.singletonList(v);
    }

    private static List persons(Object v, String name) {
        List result = new ArrayList();
        if (v != null) {
            for (Iterator it = asList(v).iterator(); it.hasNext();) {
                Struct ps = struct(it.next(), name);
                result.add(person(FeedGenerator.getString(ps, "name"), FeedGenerator.getString(ps, "email"), FeedGenerator.getString(ps, "uri")));
            }
        }
        return result;
    }

    private static List categories(Object v) {
        List result = new ArrayList();
        if (v != null) {
            for (Iterator it = asList(v).iterator(); it.hasNext();) {
                Struct cs = struct(it.next(), "category");
                Category c = new Category();
                c.setTerm(FeedGenerator.getString(cs, "term"));
                c.setScheme(FeedGenerator.getString(cs, "scheme"));
                c.setLabel(FeedGenerator.getString(cs, "label"));
                result.add(c);
            }
        }
        return result;
    }

    private static List links(Object v) {
        List result = new ArrayList();
        if (v != null) {
            for (Iterator it = asList(v).iterator(); it.hasNext();) {
                Object o = it.next();
                // Unlike persons and categories, each link element is checked for Map first. A
                // value that is not a struct fails with InvalidLinkAttributeTypeException.
                if (!(o instanceof Map)) {
                    throw new FeedGenerator.InvalidLinkAttributeTypeException("link");
                }
                Struct ls = struct(o, "link");
                Link l = new Link();
                l.setHref(FeedGenerator.getString(ls, "href"));
                l.setRel(FeedGenerator.getString(ls, "rel"));
                l.setType(FeedGenerator.getString(ls, "type"));
                l.setTitle(FeedGenerator.getString(ls, "title"));
                l.setHreflang(FeedGenerator.getString(ls, "hreflang"));
                Long length = FeedGenerator.getLong(ls, "length");
                // The length is set only when getLong returns a value. Otherwise the Link keeps
                // its default.
                if (length != null) l.setLength(length.longValue());
                result.add(l);
            }
        }
        return result;
    }
}
