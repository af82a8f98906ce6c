/*
 * Runs a tag body over query rows through the IterationTag cycle. doStartTag puts the cursor on
 * the first row, each doAfterBody calls advance to move it, and doFinally puts it back. A loop
 * without its own query reads the nearest enclosing loop's query through getRowSet and stays
 * within that loop's current group. Per-use state is reset in doFinally and attributes in release.
 * findAllQueryLoopTags produces the nearest-first array that tags expects.
 */
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * Base of the tags that run their body once a row of a query (cfoutput query=…). All loops over
 * one query share its cursor, so the body reads the row the loop is on. With group, the body runs
 * once for each run of rows with the same value in that column; a loop nested in a grouped loop
 * (tags, the enclosing loops, nearest first) walks the rows of the enclosing group only, and on its
 * end puts the cursor back where it started so that the enclosing loop skips on to its next group.
 */
public abstract class QueryLoop extends GenericTag implements IterationTag, TryCatchFinally {
    private static final long serialVersionUID = 1L;

    /** The enclosing loops over the same query, nearest first. */
    protected QueryLoop[] tags;
    protected QueryTable query;
    protected String group;
    /** The enclosing group's value (nested loop) or this loop's own group value. */
    protected Object ref_value;
    /** Whether group values are compared without regard to case. */
    protected boolean ignore_cases;
    /** The cursor when the loop began; put back when it ends. */
    protected int orig_current = -1;
    private Object ownGroupValue;

    /** The query="…" attribute: the query itself, or the name of a variable that holds it. */
    public void setQuery(Object q) {
        // A name is resolved through pageContext.findAttribute, so setPageContext must have run
        // first. A value that isn't a query fails with the name.
        if (q instanceof String) {
            Object value = pageContext.findAttribute((String) q);
            if (!(value instanceof QueryTable))
                throw new InvalidQueryException((String) q);
            q = value;
        }
        query = (QueryTable) q;
    }

    public QueryTable getRowSet() {
        if (query != null)
            return query;
        // The lookup is recursive, so every nesting level shares one QueryTable and one cursor;
        // the result is null when no loop has a query.
        return tags != null && tags.length > 0 ? tags[0].getRowSet() : null;
    }

    public String getGroupName() {
        return group;
    }

    public int getCurrent() {
        return getRowSet().getCurrentRow();
    }

    public void setCurrent(int row) {
        getRowSet().setCurrentRow(row);
    }

    /** The enclosing tags of the given class that loop over a query, nearest first. */
    protected QueryLoop[] findAllQueryLoopTags(Class c) {
        ArrayList found = new ArrayList();
        // Walks the whole parent chain, skipping other tags and loops without a row set, so the
        // result is nearest first.
        for (Tag t = getParent(); t != null; t = t.getParent()) {
            if (c.isInstance(t) && ((QueryLoop) t).getRowSet() != null)
                found.add(t);
        }
        return (QueryLoop[]) found.toArray(new QueryLoop[found.size()]);
    }

    /** The loop whose cursor a nested loop starts from: the nearest enclosing one. */
    protected QueryLoop findTagToReset(QueryLoop[] loops) {
        return loops.length > 0 ? loops[0] : null;
    }

    /** Starts a loop over the query attribute: the body runs for the first row, or not at all. */
    public int doStartTag() throws JspException {
        if (tags == null)
            tags = new QueryLoop[0];
        // The cursor is saved before being reset, even for an empty query, so doFinally always
        // restores it.
        orig_current = query.getCurrentRow();
        query.setCurrentRow(0);
        if (query.getRowCount() == 0)
            return SKIP_BODY;
        // With group values A, A, B, the body runs on the first A. advance then skips the second A
        // and stops on B, and next time returns SKIP_BODY.
        if (group != null)
            ref_value = groupValue(group);
        ownGroupValue = ref_value;
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Moves the cursor on: to the next row, or with group to the first row of the next group,
     * staying inside the enclosing group. EVAL_BODY_AGAIN while there is a row for the body,
     * else SKIP_BODY with the cursor back where the loop began.
     */
    protected int advance() {
        QueryTable q = getRowSet();
        // A nested loop keeps its own group value in ownGroupValue, because ref_value holds the
        // enclosing group's value.
        boolean nested = query == null && tags != null && tags.length > 0;
        if (nested && ownGroupValue == null && group != null)
            ownGroupValue = groupValue(group);
        Object mine = nested ? ownGroupValue : ref_value;
        while (q.next()) {
            // Leaving the enclosing group ends a nested loop, with the cursor on the next group's
            // first row until it is put back below.
            if (nested && tags[0].getGroupName() != null
                    && !tags[0].sameValue(groupValue(tags[0].getGroupName()), ref_value))
                break;
            if (group == null)
                return EVAL_BODY_AGAIN;
            Object value = groupValue(group);
            // Values compare as strings, case-insensitively when ignore_cases is set, so "a" and
            // "A" then form one group. A null counts as "".
            if (!sameValue(value, mine)) {
                if (nested)
                    ownGroupValue = value;
                else
                    ref_value = value;
                return EVAL_BODY_AGAIN;
            }
        }
        // Only a nested loop restores the cursor here; a top-level loop leaves that to doFinally.
        if (nested)
            q.setCurrentRow(orig_current);
        return SKIP_BODY;
    }

    public int doAfterBody() throws JspException {
        return advance();
    }

    public void doCatch(Throwable t) throws Throwable {
        // Rethrows so the error still reaches the page; doFinally runs either way.
        throw t;
    }

    /** Puts the cursor back where the loop found it and forgets the per-use state. */
    public void doFinally() {
        QueryTable q = getRowSet();
        // orig_current is -1 when doStartTag never ran, and the cursor is then left alone.
        if (q != null && orig_current >= 0)
            q.setCurrentRow(orig_current);
        tags = null;
        ref_value = null;
        ownGroupValue = null;
        orig_current = -1;
    }

    public void release() {
        query = null;
        group = null;
        ignore_cases = false;
        super.release();
    }

    private Object groupValue(String column) {
        Object value = getRowSet().getObject(column);
        return value == null ? "" : value;
    }

    private boolean sameValue(Object a, Object b) {
        String x = String.valueOf(a), y = String.valueOf(b);
        return ignore_cases ? x.equalsIgnoreCase(y) : x.equals(y);
    }

    /** A query-driven loop is nested in another loop that names a query. */
    public static class InvalidQueryNestingException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /** The query attribute names no query. */
    public static class InvalidQueryException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String name;

        public InvalidQueryException(String name) {
            this.name = name;
        }
    }
}
