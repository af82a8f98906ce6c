/*
 * Checks the output tag's grouped loop over a query. The outer tag moves once per distinct dept
 * value, and a nested output tag with no query of its own walks that group's rows. run copies the
 * compiled page's call order, reading the query's current row inside each body. The tests cover
 * case-sensitive grouping, maxrows, and the cursor being put back after the loop.
 */
package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.QueryLoop;
import coldfusion.tagext.TagPages;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import org.junit.jupiter.api.Test;

/** cfoutput query with group: the outer loop once a group, a nested cfoutput over the group's rows. */
class OutputTagTest {

    private static QueryTable people() {
        // Rows are ordered so that "A"/"a" and "B"/"B" sit next to each other, since grouping
        // compares neighbouring rows.
        QueryTable q = new QueryTable(0, new String[] { "dept", "name" });
        q.addRow(new Object[] { "A", "ann" });
        q.addRow(new Object[] { "a", "al" });
        q.addRow(new Object[] { "B", "bob" });
        q.addRow(new Object[] { "B", "bea" });
        return q;
    }

    private static OutputTag output(NeoPageContext pc, Tag parent) {
        OutputTag tag = new OutputTag();
        tag.setPageContext(pc);
        tag.setParent(parent);
        return tag;
    }

    /** Runs the loops as a compiled page does and returns what the bodies printed. */
    private static String run(NeoPageContext pc, QueryTable q, boolean caseSensitive, int maxrows) throws Exception {
        // The outer and inner tags follow the JSP order: doStartTag, the body repeated while
        // doAfterBody returns EVAL_BODY_AGAIN, then doEndTag and doFinally.
        StringBuilder out = new StringBuilder();
        OutputTag outer = output(pc, null);
        outer.setQuery(q);
        outer.setGroup("dept");
        outer.setGroupcasesensitive(caseSensitive);
        outer.setMaxrows(maxrows);
        if (outer.doStartTag() != Tag.SKIP_BODY) {
            do {
                out.append(q.getObject("dept")).append(':');
                // The inner tag's parent is the outer tag, which is how it finds the group whose
                // rows it walks.
                OutputTag inner = output(pc, outer);
                if (inner.doStartTag() != Tag.SKIP_BODY) {
                    do {
                        out.append(q.getObject("name")).append(',');
                    } while (inner.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
                }
                inner.doEndTag();
                inner.doFinally();
                out.append(';');
            } while (outer.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
        }
        outer.doEndTag();
        outer.doFinally();
        return out.toString();
    }

    @Test
    void groupedOutput() throws Exception {
        NeoPageContext pc = TagPages.page(null);
        QueryTable q = people();
        // With case-sensitive grouping, "A" and "a" form separate groups.
        assertEquals("A:ann,;a:al,;B:bob,bea,;", run(pc, q, true, -1));
        // After the loop the cursor returns to 0, where it was before.
        assertEquals(0, q.getCurrentRow());
        // Case-insensitive grouping joins "A" and "a". The group's value is printed from its first
        // row.
        assertEquals("A:ann,al,;B:bob,bea,;", run(pc, q, false, -1));
        // maxrows counts groups: with 1, only the first group is printed, but both of its rows
        // are.
        assertEquals("A:ann,al,;", run(pc, q, false, 1));
        // A cursor set before the loop is put back afterwards, so row 2 is current again.
        q.setCurrentRow(2);
        run(pc, q, false, -1);
        assertEquals(2, q.getCurrentRow());

        // A second loop over the same query while the outer one is still running is refused with
        // InvalidQueryNestingException.
        OutputTag outer = output(pc, null);
        outer.setQuery(q);
        outer.doStartTag();
        OutputTag nested = output(pc, outer);
        nested.setQuery(q);
        assertThrows(QueryLoop.InvalidQueryNestingException.class, nested::doStartTag);
    }
}
