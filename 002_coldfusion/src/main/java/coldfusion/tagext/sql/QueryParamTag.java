/*
 * cfqueryparam hands its attributes to the nearest enclosing cfquery and writes a placeholder into
 * that query's buffered body. The number and order of placeholders therefore match the parameter
 * list that QueryUtils.bind consumes later.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * cfqueryparam in the body of cfquery: a "?" in the SQL, and its value (cfsqltype, list,
 * separator, null) a parameter of the query.
 */
public class QueryParamTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /**
     * One struct per tag use, holding only the attributes that were set. The query keeps this same
     * object in its list, so release replaces it instead of clearing it, which would empty the
     * query's entry.
     */
    private Struct param = new Struct();

    public void setValue(Object value) {
        param.put("value", value);
    }

    public void setCfsqltype(String type) {
        param.put("cfsqltype", type);
    }

    public void setList(boolean list) {
        param.put("list", Boolean.valueOf(list));
    }

    public void setSeparator(String separator) {
        param.put("separator", separator);
    }

    public void setNull(boolean isNull) {
        param.put("null", Boolean.valueOf(isNull));
    }

    public int doStartTag() throws JspException {
        // This is the nearest QueryTag ancestor; with none, the tag fails before it writes
        // anything to the output.
        QueryTag query = (QueryTag) TagSupport.findAncestorWithClass(this, QueryTag.class);
        if (query == null)
            throw new NotInQueryException();
        query.addParam(param);
        try {
            pageContext.getOut().write("?");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    public void release() {
        param = new Struct();
        super.release();
    }

    /** cfqueryparam outside the body of a cfquery. */
    public static class NotInQueryException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}
