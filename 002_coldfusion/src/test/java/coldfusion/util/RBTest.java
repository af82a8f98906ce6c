/*
 * RB.getString looks up a key for a class or for an object's class and fills in the arguments; a
 * key with no text comes back as the key itself.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.server.ServiceBase;

import org.junit.jupiter.api.Test;

class RBTest {
    @Test
    void textsComeFromTheEnclosingPackagesWithTheirArguments() {
        assertEquals("Starting logging service...", RB.getString(ServiceBase.class, "CFService.service.start", "logging"));
        assertEquals("Unable to initialize the Mail service: x",
                RB.getString(new coldfusion.wddx.WddxSerializer(), "CFService.server.initfailed", "Mail", "x"));
        assertEquals("no.such.key", RB.getString(this, "no.such.key"));
    }
}
