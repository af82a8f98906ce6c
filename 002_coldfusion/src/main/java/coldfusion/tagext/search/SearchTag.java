/*
 * Tag handler whose doStartTag passes its attributes to SolrUtils.getSearchResult and copies the
 * RESULT list into a new QueryTable with fixed columns, stored in page scope under name. Each
 * result row is a map keyed by the upper-case column names.
 */
package coldfusion.tagext.search;

import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * The cfsearch tag: searches collections of the Solr server (the server's SolrService settings)
 * for criteria through SolrUtils, and puts the result in the query named by name, one row a
 * document (key, title, url, score, summary, context, type, category, categorytree, size, author,
 * custom1..custom4, recordssearched), from startrow (1 based), at most maxrows. It also holds the
 * error that the search helpers raise.
 */
public class SearchTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /**
     * The order here is the column order of the result query, and each name is also the key read
     * from a result row map.
     */
    private static final String[] COLUMNS = { "KEY", "TITLE", "URL", "SCORE", "SUMMARY", "CONTEXT", "TYPE", "CATEGORY", "CATEGORYTREE",
            "SIZE", "AUTHOR", "CUSTOM1", "CUSTOM2", "CUSTOM3", "CUSTOM4", "RECORDSSEARCHED" };

    private String name;
    private String collection;
    private String criteria = "";
    private String previousCriteria = "";
    private String category;
    private String categorytree;
    private String type;
    private String language;
    private String orderby;
    private int startrow = 1;
    /**
     * startrow 1 and this large maxrows are the defaults when the tag gives none.
     */
    private int maxrows = Integer.MAX_VALUE - 1;

    public void setName(String name) {
        this.name = name;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public void setPreviousCriteria(String previousCriteria) {
        this.previousCriteria = previousCriteria;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategorytree(String categorytree) {
        this.categorytree = categorytree;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public void setStartrow(int startrow) {
        this.startrow = startrow;
    }

    public void setMaxrows(int maxrows) {
        this.maxrows = maxrows;
    }

    public int doStartTag() throws JspException {
        String url = SolrUtils.getSolrURL(ServiceFactory.getSolrService());
        Map<String, Object> found = SolrUtils.getSearchResult(url, collection, criteria, previousCriteria, category, categorytree, type,
                language, startrow, maxrows, false, orderby, null, null, 0);
        // A missing RESULT entry gives a query with no rows rather than an error.
        List<Map<String, String>> rows = (List<Map<String, String>>) found.get("RESULT");
        // Rows are counted from 0 in the list but from 1 in the QueryTable, hence row + 1 and col
        // + 1 below.
        QueryTable table = new QueryTable(rows == null ? 0 : rows.size(), COLUMNS);
        for (int row = 0; rows != null && row < rows.size(); row++) {
            for (int col = 0; col < COLUMNS.length; col++) {
                // A value missing from the row map becomes "", so every cell is a string; a hit
                // without AUTHOR shows an empty author.
                String value = rows.get(row).get(COLUMNS[col]);
                table.setField(row + 1, col + 1, value == null ? "" : value);
            }
        }
        // Set even for zero rows, so name always names a query after the tag.
        pageContext.setAttribute(name, table);
        return SKIP_BODY;
    }

    /** The search failed on the server. */
    public static class SearchProblemException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        /**
         * Keeps the server's message in a public field.
         */
        public String message;

        public SearchProblemException(String message) {
            this.message = message;
        }
    }
}
