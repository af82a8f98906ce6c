/*
 * Runs cfparam tags on one page context whose variables scope keeps x across calls, so later tags
 * see what earlier ones set. Each case checks one rule: a default fills only an undefined name,
 * the value must pass the named type, and an unknown type or a missing name without default fails.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UndefinedVariableException;
import coldfusion.tagext.TagPages;
import org.junit.jupiter.api.Test;

/** cfparam sets an undefined variable to its default and checks the value against the type. */
class ParamTagTest {

    private static ParamTag param(NeoPageContext pc, String name, Object dflt, String type) {
        ParamTag tag = new ParamTag();
        tag.setPageContext(pc);
        tag.setName(name);
        if (dflt != null)
            tag.setDefault(dflt);
        if (type != null)
            tag.setType(type);
        return tag;
    }

    @Test
    void defaultsAndTypes() throws Exception {
        NeoPageContext pc = TagPages.page(null);
        // A page with an empty body is linked both ways to the context, so the tags have a
        // variables scope to read and write.
        CFPage page = new CFPage() {
            protected Object runPage() {
                return null;
            }
        };
        page.pageContext = pc;
        pc.setPage(page);

        param(pc, "x", "5", "numeric").doStartTag();
        assertEquals("5", pc.getVariableScope().get("x"));
        param(pc, "x", "7", null).doStartTag();
        // x already holds "5", so the default "7" is ignored.
        assertEquals("5", pc.getVariableScope().get("x"));

        // The existing "5" fails the email check, and below it fails the range 1 to 3.
        assertThrows(ParamTag.InvalidParamTypeException.class, () -> param(pc, "x", null, "email").doStartTag());
        ParamTag range = param(pc, "x", null, "range");
        range.setMin("1");
        range.setMax("3");
        assertThrows(ParamTag.InvalidParamTypeException.class, range::doStartTag);
        assertThrows(ParamTag.IllegalParamTypeException.class, () -> param(pc, "x", null, "nosuchtype").doStartTag());
        assertThrows(UndefinedVariableException.class, () -> param(pc, "y", null, null).doStartTag());
    }
}
