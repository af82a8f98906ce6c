/*
 * Checks that XFDF written with line breaks and indentation parses as though it were compact. A
 * field that contains other fields becomes a nested map, and a field with a value element becomes
 * its text.
 */
package coldfusion.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class XFDFXMLtoCFStructTest {

    // cfpdfform's data file, written with line breaks and indentation
    @Test
    void indentedFieldsGiveTheirValues() {
        Map data = XFDFXMLtoCFStruct.parseXMLtoCF("<xfdf>\n <fields>\n  <field name=\"person\">\n"
                + "   <field name=\"name\">\n    <value>Ada</value>\n   </field>\n  </field>\n"
                + "  <field name=\"city\">\n   <value>Paris</value>\n  </field>\n </fields>\n</xfdf>");
        assertEquals("Paris", data.get("city"));
        assertEquals("Ada", ((Map) data.get("person")).get("name"));
    }
}
