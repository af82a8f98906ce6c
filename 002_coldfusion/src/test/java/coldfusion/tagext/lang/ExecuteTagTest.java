/*
 * Builds cfexecute tags that run /bin/sh against one page context and checks three outcomes:
 * captured standard output and error, a timeout, and an output file in a directory that doesn't
 * exist.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.TagPages;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfexecute runs a program; output and errors go to variables, a timeout stops it. */
class ExecuteTagTest {
    @TempDir
    Path dir;

    private ExecuteTag tag(NeoPageContext pc, String args, int timeout) {
        ExecuteTag tag = new ExecuteTag();
        tag.setPageContext(pc);
        tag.setName("/bin/sh");
        tag.setArguments(args);
        tag.setTimeout(timeout);
        return tag;
    }

    @Test
    void runsAndCapturesOrTimesOut() throws Exception {
        NeoPageContext pc = TagPages.page(null);
        // The quoted text after -c must reach the shell as one argument; stdout then lands in page
        // attribute out and stderr in err.
        ExecuteTag run = tag(pc, "-c \"echo hi; echo oops 1>&2\"", 10);
        run.setVariable("out");
        run.setErrorVariable("err");
        run.doStartTag();
        assertEquals("hi\n", pc.getAttribute("out"));
        assertEquals("oops\n", pc.getAttribute("err"));

        // A one-second limit against a five-second sleep must end in the tag's timeout exception.
        assertThrows(ExecuteTag.TimeoutException.class, () -> tag(pc, "-c \"sleep 5\"", 1).doStartTag());

        ExecuteTag missing = tag(pc, "-c \"echo x\"", 10);
        missing.setOutputfile(dir.resolve("no/such/dir/out.txt").toString());
        assertThrows(ExecuteTag.FileNotFoundException.class, missing::doStartTag);
    }
}
