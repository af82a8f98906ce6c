/*
 * Makes a current FusionContext and a page context whose writer is a CFOutput, then checks that
 * cfsetting suppresses output outside cfoutput and that a request time limit makes a later tag
 * fail. The limit belongs to the FusionContext, so a fresh one on the same thread runs the same
 * tag freely.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.tagext.io.DirectoryTag;
import java.io.StringWriter;
import javax.servlet.jsp.JspWriter;
import org.junit.jupiter.api.Test;

/** cfsetting: output only inside cfoutput, and a request time limit that stops later tags. */
class SettingTagTest {

    @Test
    void outputOnlyAndRequestTimeout() throws Exception {
        FusionContext.setCurrent(new FusionContext());
        CFOutput cfout = new CFOutput(new StringWriter(), 8192, true);
        NeoPageContext pc = new NeoPageContext() {
            public JspWriter getOut() {
                return cfout;
            }
        };
        coldfusion.tagext.TagPages.page(null);

        SettingTag setting = new SettingTag();
        setting.setPageContext(pc);
        setting.setEnablecfoutputonly(true);
        setting.doStartTag();
        assertTrue(cfout.isOutputSuppressed());

        SettingTag limit = new SettingTag();
        limit.setPageContext(pc);
        // Only the setter is called, yet the zero-second limit already holds for the later tag;
        // the short sleep makes sure the limit has passed.
        limit.setRequestTimeout(0);
        Thread.sleep(5);
        DirectoryTag dir = new DirectoryTag();
        dir.setPageContext(pc);
        dir.setDirectory(System.getProperty("java.io.tmpdir"));
        dir.setName("listing");
        assertThrows(RequestTimedOutException.class, dir::doStartTag);

        // the next request on this thread has no limit
        FusionContext.setCurrent(new FusionContext());
        dir.doStartTag();
        // Clears the current context so it doesn't reach later tests on this thread.
        FusionContext.setCurrent(null);
    }
}
