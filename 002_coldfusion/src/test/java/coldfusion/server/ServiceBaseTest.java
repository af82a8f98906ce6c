/*
 * Tests ServiceBase's config persistence: serialize writes a map to a file as WDDX, deserialize
 * reads it back, and a broken file is recovered from a .bak file beside it. TestService supplies a
 * resource bundle naming two settings keys with their formatters. It counts load and store calls,
 * so the tests can see when a ConfigMap change reaches store() and when a Watcher's check reaches
 * load(). Each test builds its own service and temp folder, so the tests share no state.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.watch.Watcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Service config files: written as WDDX by ServiceBase, read back, recovered from the backup. */
class ServiceBaseTest {
    /** A service whose settings have two keys, a flag and a number. */
    static class TestService extends ServiceBase {
        /**
         * Incremented by load() and store(); the tests read them to see whether a put or a file
         * change reached the service.
         */
        int loads, stores;

        /**
         * "settings.keys" lists the only keys a ConfigMap with prefix "settings" accepts, and
         * "settings.formats" pairs a formatter with each key in the same order: enabled goes
         * through BooleanFormatter and port through NumberFormatter.
         */
        public Map getResourceBundle() {
            Map rb = new HashMap();
            rb.put("settings.keys", "enabled,port");
            rb.put("settings.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter");
            return rb;
        }

        public void load() {
            loads++;
        }

        public void store() {
            stores++;
        }
    }

    /**
     * Covers each value kind the round trip checks: string, number, boolean, vector, date, and a
     * nested map whose text holds XML special characters, a newline and non-ASCII characters.
     */
    private static ConfigMap config(String name) {
        ConfigMap m = new ConfigMap();
        m.put("name", name);
        m.put("port", 8500);
        m.put("on", Boolean.TRUE);
        m.put("list", new Vector(Arrays.asList("a", "b")));
        m.put("when", new Date(1700000000000L));
        ConfigMap nested = new ConfigMap();
        nested.put("text", "a<b & 'c'\n\u00e9\u20ac");
        m.put("nested", nested);
        return m;
    }

    @Test
    void configIsWrittenAndReadBack(@TempDir Path dir) {
        TestService s = new TestService();
        File file = dir.resolve("neo-test.xml").toFile();
        s.serialize(config("first"), file);
        ConfigMap back = (ConfigMap) s.deserialize(file);
        // Written under "name" but read under "NAME": the test expects key lookup to ignore case.
        assertEquals("first", back.get("NAME"));
        // Read through Number, so the check holds whatever numeric type the packet yields.
        assertEquals(8500, ((Number) back.get("port")).intValue());
        assertEquals(Boolean.TRUE, back.get("on"));
        assertEquals(Arrays.asList("a", "b"), back.get("list"));
        assertEquals(1700000000000L, ((Date) back.get("when")).getTime());
        ConfigMap nested = (ConfigMap) back.get("nested");
        assertEquals("a<b & 'c'\n\u00e9\u20ac", nested.get("text"));
    }

    @Test
    void brokenConfigFallsBackToTheBackup(@TempDir Path dir) throws Exception {
        TestService s = new TestService();
        File file = dir.resolve("neo-test.xml").toFile();
        s.serialize(config("first"), file);
        // The second write is what leaves neo-test.bak, named from the file with .xml replaced by
        // .bak.
        s.serialize(config("second"), file);
        File backup = dir.resolve("neo-test.bak").toFile();
        assertTrue(backup.exists());

        // a failed write leaves the previous contents in place
        assertThrows(ServiceRuntimeException.class, () -> s.serialize(Collections.singletonMap("x", new Object()), file));
        // A map holding a plain Object cannot be written; afterwards the file must still read as
        // the second config.
        assertEquals("second", ((Map) s.deserialize(file)).get("name"));

        // The file now holds only the packet's opening tags, yet deserialize is expected to return
        // "second" from the backup, and the backup file is gone afterwards.
        Files.write(file.toPath(), "<wddxPacket version='1.0'><data>".getBytes());
        assertEquals("second", ((Map) s.deserialize(file)).get("name"));
        assertFalse(backup.exists());

        // other.xml has no other.bak beside it, so a parse failure surfaces as
        // ParsingConfigFileException.
        File other = dir.resolve("other.xml").toFile();
        Files.write(other.toPath(), "<broken".getBytes());
        assertThrows(ParsingConfigFileException.class, () -> s.deserialize(other));
    }

    @Test
    void configMapChecksKeysFormatsValuesAndStoresChanges() {
        TestService s = new TestService();
        // The prefix "settings" ties this map to the bundle's keys and formats; the listener makes
        // each real change call s.store().
        ConfigMap settings = new ConfigMap(s, "settings");
        settings.setConfigMapListener(s);
        settings.put("ENABLED", "yes");
        settings.put("port", "8500");
        assertEquals(Boolean.TRUE, settings.get("enabled"));
        assertEquals(8500, settings.get("PORT"));
        // Two puts that changed values, so two stores.
        assertEquals(2, s.stores);
        // 8500 equals the value the formatted "8500" already gave, so nothing changes and stores
        // stays at 2.
        settings.put("port", 8500);
        assertEquals(2, s.stores);
        // An undeclared key and a value BooleanFormatter cannot read both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> settings.put("other", "x"));
        assertThrows(IllegalArgumentException.class, () -> settings.put("enabled", "maybe"));
    }

    @Test
    void removingAMissingKeyKeepsAnEarlierChange() {
        // No listener is set here, so only isChanged() shows the change.
        ConfigMap settings = new ConfigMap(new TestService(), "settings");
        settings.put("port", "8500");
        // Removing a key that was never put must not clear the flag the earlier put set.
        settings.remove("enabled");
        assertTrue(settings.isChanged());
    }

    @Test
    void watchedConfigChangeReloadsTheService(@TempDir Path dir) throws Exception {
        TestService s = new TestService();
        File file = dir.resolve("neo-test.xml").toFile();
        s.serialize(config("first"), file);
        // The file whose change the watcher should answer with a load() call.
        s.setWatchFile(file);
        Watcher watcher = new Watcher(dir.toString(), 60, s, "xml");
        watcher.start();
        try {
            // check() is called by hand, so the test does not wait on the watcher's own timing;
            // the first check sees the file unchanged and loads nothing.
            watcher.check();
            assertEquals(0, s.loads);
            Files.write(file.toPath(), Files.readAllBytes(file.toPath()));
            // Pushing the timestamp 5 seconds ahead makes the rewrite look newer even where the
            // file system's time resolution would hide it.
            file.setLastModified(System.currentTimeMillis() + 5000);
            watcher.check();
            assertEquals(1, s.loads);
        } finally {
            watcher.stop();
        }
    }
}
