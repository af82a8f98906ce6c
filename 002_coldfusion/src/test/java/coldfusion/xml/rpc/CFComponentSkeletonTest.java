/*
 * Checks that casting a struct result for the web service engine wraps its nested structs as
 * StructDelegate and leaves the original struct unchanged.
 */
package coldfusion.xml.rpc;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Struct;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A component's result as a skeleton hands it to the web service engine. */
class CFComponentSkeletonTest {

    @Test
    void structResultOfAnAxis2CallIsLeftAsItWas() throws Exception {
        FusionContext fc = new FusionContext();
        // The current context gets a SOAP response; finally clears it so later tests on this
        // thread do not see it.
        fc.setCurrentSOAPResponse("<answer/>");
        FusionContext.setCurrent(fc);
        try {
            Struct nested = new Struct();
            nested.put("a", "1");
            Struct shared = new Struct();
            shared.put("nested", nested);
            // The result must hold a StructDelegate for "nested", while shared still holds the
            // very Struct put into it.
            Map answer = (Map) new CFComponentSkeleton() {}.__cast(shared, "java.util.Map");
            assertInstanceOf(StructDelegate.class, answer.get("nested"));
            assertSame(nested, shared.get("nested"));
        } finally {
            FusionContext.setCurrent(null);
        }
    }
}
