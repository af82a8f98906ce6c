/*
 * Starts named cfthread tags whose body is a function stored in the page's variables scope, then
 * joins and terminates them through ThreadTag's static calls. Thread records live in a map in the
 * current FusionContext's hidden scope, keyed by thread name, each with a STATUS entry. That
 * context must be current both when tags start and when joins run.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.TagPages;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** cfthread runs its body (a function of the page) on threads that ThreadJoin and ThreadTerminate reach. */
class ThreadTagTest {
    /** A page; each thread runs the body in a new one of its class. */
    static class Page extends CfJspPage {
        protected Object runPage() {
            return null;
        }
    }

    private static ThreadTag run(NeoPageContext pc, String name, Map attributes) {
        ThreadTag tag = new ThreadTag();
        tag.setPageContext(pc);
        tag.setName(name);
        tag.setFunctionName("_cfthread_body");
        tag.setAttributecollection(attributes);
        return tag;
    }

    @Test
    void runJoinTerminate() throws Exception {
        FusionContext fc = new FusionContext();
        FusionContext.setCurrent(fc);
        NeoPageContext pc = TagPages.page(null);
        pc.setPage(new Page());
        // The body receives the thread's attributes as its first argument and sleeps for their nap
        // value in milliseconds.
        pc.getVariableScope().put("_cfthread_body", new UDFMethod() {
            public String getName() {
                return "_cfthread_body";
            }

            public Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable {
                Map attributes = (Map) args[0];
                Thread.sleep(((Number) attributes.get("nap")).longValue());
                return null;
            }
        });
        Struct quick = new Struct();
        quick.put("nap", 10);
        Struct slow = new Struct();
        slow.put("nap", 60000);
        run(pc, "t1", quick).doStartTag();
        run(pc, "t2", slow).doStartTag();
        // The name t1 stays taken, so starting another thread under it fails.
        assertThrows(ThreadTag.DuplicateThreadNameException.class, () -> run(pc, "t1", quick).doStartTag());

        ThreadTag.threadJoin("t1", 0);
        Map threads = (Map) fc.hiddenScope.get(ThreadTag.SCOPE);
        assertEquals("COMPLETED", ((Map) threads.get("t1")).get("STATUS"));
        ThreadTag.threadTerminate("t2");
        // A null name joins every thread, waiting at most 5000 ms, so t2 has settled before its
        // status is read.
        ThreadTag.threadJoin(null, 5000);
        assertEquals("TERMINATED", ((Map) threads.get("t2")).get("STATUS"));
        assertThrows(ThreadTag.ThreadNotFoundException.class, () -> ThreadTag.threadJoin("t3", 0));
        // Clears the current context so it doesn't reach later tests on this thread.
        FusionContext.setCurrent(null);
    }
}
