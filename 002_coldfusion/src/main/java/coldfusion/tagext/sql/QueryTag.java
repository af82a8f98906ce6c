/*
 * cfquery buffers its body, where nested cfqueryparam tags have already written placeholders and
 * registered their values through addParam. At the end tag it hands the trimmed SQL, those values
 * and the attribute options to QueryUtils.executeQuery. The attribute setters fill options, which
 * only release clears. params is reset at every start, so a reused tag never carries parameters
 * from an earlier run.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.Query;
import coldfusion.runtime.Struct;
import coldfusion.sql.CachedQuery;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfquery: the SQL in the tag's body is run against the data source; the result goes to the
 * variable name, its metadata (SQL, RECORDCOUNT, EXECUTIONTIME…) to the variable result.
 */
public class QueryTag extends GenericTag implements BodyTag {
    private static final long serialVersionUID = 1L;

    private String name;
    private String result;
    private final Struct options = new Struct();
    /** The values of the cfqueryparam tags of the body, one for each "?" they wrote. */
    private java.util.List params;

    /** A cached query handed out again: its result, marked as cached, with when and what it ran. */
    public static Query addMetadataToQueryResult(CachedQuery cached) {
        Query q = cached.getResult();
        // EXECUTIONTIME is reported as 0 for a cached result, and RECORDCOUNT is taken from the
        // cached result's row count.
        q.getMetadata().put("CACHED", Boolean.TRUE);
        q.getMetadata().put("SQL", cached.getSql());
        q.getMetadata().put("DATASOURCE", cached.getDatasource());
        q.getMetadata().put("RECORDCOUNT", Double.valueOf(q.getRowCount()));
        q.getMetadata().put("EXECUTIONTIME", Double.valueOf(0));
        return q;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setDatasource(String datasource) {
        options.put("datasource", datasource);
    }

    public void setUsername(String username) {
        options.put("username", username);
    }

    public void setPassword(String password) {
        options.put("password", password);
    }

    public void setMaxrows(int maxrows) {
        options.put("maxrows", Integer.valueOf(maxrows));
    }

    public void setTimeout(int timeout) {
        options.put("timeout", Integer.valueOf(timeout));
    }

    void addParam(Struct param) {
        if (params == null)
            params = new java.util.ArrayList();
        params.add(param);
    }

    public int doStartTag() throws JspException {
        params = null;
        onTagStart();
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        // An empty body leaves no body content, so the SQL is then the empty string.
        String sql = bodyContent == null ? "" : bodyContent.getString().trim();
        // With no cfqueryparam in the body, params stays null, and bind then leaves any ? in the
        // SQL as it is.
        Query q = (Query) QueryUtils.executeQuery(sql, params, options);
        // Both outputs are page-scope attributes. When neither name nor result is set, the query
        // still runs and its result is dropped.
        if (name != null)
            pageContext.setAttribute(name, q);
        if (result != null)
            pageContext.setAttribute(result, q.getMetadata());
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        name = null;
        result = null;
        options.clear();
        params = null;
        super.release();
    }
}
