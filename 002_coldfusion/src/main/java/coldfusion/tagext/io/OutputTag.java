/*
 * Implements the output tag as a QueryLoop: it switches the page writer into cfoutput mode for its
 * body and, when bound to a query or nested in other output tags, loops over rows, honouring
 * grouping and a maximum row count. doStartTag chooses among a plain block, a query loop, or a
 * nested group positioned at its parent's current row; doAfterBody advances and counts rows;
 * doFinally always switches the writer back.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.CFOutput;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.tagext.QueryLoop;
import coldfusion.tagext.net.MailTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class OutputTag extends QueryLoop {

	protected JspWriter out;
	/**
	 * A maxRowCount of -1 means no row limit; rowsTraversed is reset at each doStartTag.
	 */
	protected int maxRowCount = -1, rowsTraversed = 0;
    // used only to signify that encodefor attribute was used, initialized
    // to any non-null value
    private Object encodeFor = "";

    public void setGroup(String groupName) {
        group = groupName;
    }

    public void setGroupcasesensitive(boolean ignoreCases) {
        // The attribute asks for case sensitivity while the inherited field stores the opposite,
        // so true here sets ignore_cases to false.
        ignore_cases = !ignoreCases;
    }

    public void setMaxrows(int maxRows) {
        maxRowCount = maxRows;
    }

    // This method exists only to signify that encodefor attribute was used
    public Object getEncodeFor() {
         return encodeFor;
    }
    
    public void setEncodeFor(Object encodeFor) {
         this.encodeFor = encodeFor;
    }
    
    public void release() {
    	out = null;
    	maxRowCount = -1;
        // initialized to any non-null value
        encodeFor = "";
    	super.release();
    }

	public OutputTag() {
	}

	public int doStartTag() throws JspException {
		// A timed-out request stops before any output is produced.
		rowsTraversed = 0;
		
		if (RequestMonitor.isRequestTimedOut())
			throw new RequestTimedOutException("cfoutput");		
		
        // A tag that has its own query while being nested inside other such tags is refused as
        // invalid nesting.
        tags = findAllQueryLoopTags(OutputTag.class);
		if (query != null && tags.length != 0) {
			throw new QueryLoop.InvalidQueryNestingException();
		}

		// [HACK]: This way of finding cfoutput nested within cfmail will not
		// work if cfoutput is inside a cfloop that is within a cfmail block.
		if (tags.length != 0 && getParent() instanceof MailTag) // This will
																// kind of
																// cover
																// <cfmail>
		{
			((MailTag) getParent()).ContainsOutputTag(true);
		}
		
		// The writer is kept in a field so doFinally can switch the same writer out of cfoutput
		// mode.
		out = pageContext.getOut();
		
		// Switch the writer into cfoutput mode
		if (out instanceof CFOutput)		
		    ((CFOutput) out).cfoutput(true);

		// With neither an enclosing tag nor a query the body is emitted once; with only a query
		// the inherited loop runs.
		if (tags.length == 0 && query == null) {
			// <cfoutput>
			// don't doStartTag to skip body
			return EVAL_BODY_INCLUDE;
		} else if (tags.length == 0 && query != null) {
			// <cfoutput query="q">
			return super.doStartTag();
		}

		// <cfoutput>
		// <cfoutput query="q">
		// <cfloop query="q">
		// <cfloop query="q">
		try {
			// A nested tag starts at the current row of the tag it resets from, which is what
			// makes it walk the rows of the current group.
			QueryLoop tagToReset = findTagToReset(tags);

			if (tagToReset != null) {
				orig_current = tagToReset.getCurrent();
	
				// ====================================================================
				// here is core of this tag: "set the query pointer to the first
				// row in current grouping"
				//

				setCurrent(tagToReset.getCurrent());
			}

			ref_value = tags[0].getRowSet().getObject(tags[0].getGroupName());
		} catch (Exception e) {

		}

		// Any failure reading the group value is ignored and leaves the reference as an empty
		// string, never null.
		if (ref_value == null)
			ref_value = "";

		return EVAL_BODY_INCLUDE;
	}

	public int doAfterBody() throws JspException {
		if (RequestMonitor.isRequestTimedOut())
			throw new RequestTimedOutException("cfoutput");

		// The body has already run once when this is called, so with maxrows 3 the third call
		// counts 3 and returns SKIP_BODY.
		int ret = advance();
        rowsTraversed ++;
		if (maxRowCount != -1 && rowsTraversed >= maxRowCount) {
			return SKIP_BODY;
		}
		return ret;
	}
	
	/**
	 * Runs even when the body throws, so the writer always leaves cfoutput mode.
	 */
	public void doFinally() {
		// Switch the writer out of cfoutput mode
		if (out instanceof CFOutput) {
		    ((CFOutput) out).cfoutput(false);
		}
		super.doFinally();
	}
}
