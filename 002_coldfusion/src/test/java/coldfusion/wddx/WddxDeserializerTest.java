/*
 * Feeds WDDX packets as strings to WddxDeserializer. The tests check which map class a struct's
 * type attribute yields and that an external entity in a packet is left unread.
 */
package coldfusion.wddx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.server.ConfigMap;
import coldfusion.util.FastHashtable;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** WDDX packets read back into objects. */
class WddxDeserializerTest {

    private static Object read(String packet) throws Exception {
        return new WddxDeserializer().deserialize(new InputSource(new StringReader(packet)));
    }

    @Test
    void structTypeOutsideTheProgramAndTheJdkIsNotMade() throws Exception {
        // %s is filled with the class name the struct asks for.
        String packet = "<wddxPacket version='1.0'><header/><data><struct type='%s'><var name='a'><string>x</string></var></struct></data></wddxPacket>";
        assertEquals(ConfigMap.class, read(String.format(packet, ConfigMap.class.getName())).getClass());
        assertEquals(java.util.TreeMap.class, read(String.format(packet, "java.util.TreeMap")).getClass());
        // A class from an outside library is not made: the result is expected to be a
        // FastHashtable that still holds the struct's data.
        Map other = (Map) read(String.format(packet, "org.apache.commons.collections.map.HashedMap"));
        assertEquals(FastHashtable.class, other.getClass());
        assertEquals("x", other.get("a"));
    }

    @Test
    void externalEntityOfAPacketIsNotRead(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("text.txt");
        Files.writeString(file, "outside");
        // The entity points at a temp file holding "outside"; the expected "[]" means it expands
        // to nothing instead of the file's text.
        assertEquals("[]", String.valueOf(read("<?xml version='1.0'?><!DOCTYPE wddxPacket [<!ENTITY x SYSTEM '" + file.toUri()
                + "'>]><wddxPacket version='1.0'><header/><data><string>[&x;]</string></data></wddxPacket>")));
    }
}
