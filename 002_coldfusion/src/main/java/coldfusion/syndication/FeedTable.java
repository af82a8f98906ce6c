/*
 * Fixes the column lists of feed queries. columnNames serves every feed query. iTunesColumnNames
 * is built once, when the class loads, as columnNames followed by the seven iTunes columns.
 */
package coldfusion.syndication;

/**
 * The columns of a feed as a query: one row an item (RSS) or entry (Atom). RSS items use the
 * columns that their elements have, Atom entries the rest; a query that carries ITUNES_AUTHOR
 * also has the podcast columns.
 */
public class FeedTable {

    /**
     * Every column name that AtomGenerator reads and AtomParser writes appears in this list.
     * AtomParser passes this array when it creates its query.
     */
    public static final String[] columnNames = {
        "TITLE", "TITLETYPE", "LINKHREF", "LINKTYPE", "LINKLENGTH", "LINKREL", "LINKTITLE", "LINKHREFLANG",
        "CONTENT", "CONTENTTYPE", "CONTENTMODE", "CONTENTSRC", "SUMMARY", "SUMMARYTYPE", "SUMMARYMODE", "SUMMARYSRC",
        "PUBLISHEDDATE", "UPDATEDDATE", "EXPIRATIONDATE", "ID", "IDPERMALINK", "URI", "RSSLINK",
        "AUTHOREMAIL", "AUTHORNAME", "AUTHORURI", "CONTRIBUTOREMAIL", "CONTRIBUTORNAME", "CONTRIBUTORURI",
        "CATEGORYLABEL", "CATEGORYSCHEME", "CATEGORYTERM", "COMMENTS", "SOURCE", "SOURCEURL", "RIGHTS", "XMLBASE" };

    public static final String[] iTunesColumnNames;

    static final String[] iTunesOnly = {
        "ITUNES_AUTHOR", "ITUNES_BLOCK", "ITUNES_DURATION", "ITUNES_EXPLICIT", "ITUNES_KEYWORDS", "ITUNES_SUBTITLE", "ITUNES_SUMMARY" };

    static {
        // The length is the sum of both lists, 37 + 7 = 44, with the iTunes names starting at
        // index 37.
        iTunesColumnNames = new String[columnNames.length + iTunesOnly.length];
        System.arraycopy(columnNames, 0, iTunesColumnNames, 0, columnNames.length);
        System.arraycopy(iTunesOnly, 0, iTunesColumnNames, columnNames.length, iTunesOnly.length);
    }
}
