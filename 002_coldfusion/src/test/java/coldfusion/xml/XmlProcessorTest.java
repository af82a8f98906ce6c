/*
 * Checks three groups of static helpers: XML parsing, XPath search, XSLT and schema validation;
 * the extended IsValid type validators; and the context-sensitive encoders and HTML sanitiser. The
 * tests share no state beyond the DOC constant, and each one calls the helpers directly without a
 * running server.
 */
package coldfusion.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.security.ESAPIUtils;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** XML functions, the IsValid type checks and the context encoders. */
class XmlProcessorTest {

    /**
     * Two item elements with a note between them make element positions differ from item counts:
     * item is the 1st child, note the 2nd and item the 3rd.
     */
    private static final String DOC = "<shop><item id='1'>tea</item><note/><item id='2'>cake</item></shop>";

    @Test
    void parseSearchTransformValidate() {
        XmlNodeList doc = XmlProcessor.parse(DOC, false);
        assertEquals("DOCUMENT_NODE", XmlProcessor.getXmlNodeType(doc));
        // The XPath variable $n is bound from the map key "N", and the item with id 2 is still
        // found, so variable names match without regard to case.
        List found = (List) XmlProcessor.search(doc, "//item[@id=$n]", Map.of("N", "2"));
        assertEquals("cake", ((XmlNodeList) found.get(0)).getFirstNode().getTextContent());
        // A non-node XPath result such as count() comes back as the string "2", not as a list.
        assertEquals("2", XmlProcessor.search(doc, "count(//item)", null));
        XmlNodeList root = new XmlNodeList(((org.w3c.dom.Document) doc.getFirstNode()).getDocumentElement(), false);
        // The name "ITEM" matches the lower-case elements, and the 2nd matching child is the 3rd
        // element child overall (item, note, item), so the index returned is 3.
        assertEquals(3, XmlFunctions.getNthChildIndex(root, "ITEM", 2));
        // There are only two items, so asking for the 3rd gives -1 rather than an exception.
        assertEquals(-1, XmlFunctions.getNthChildIndex(root, "item", 3));
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:param name='sep'/>"
                + "<xsl:template match='/'><xsl:for-each select='//item'><xsl:value-of select='.'/><xsl:value-of select='$sep'/></xsl:for-each></xsl:template></xsl:stylesheet>";
        // The stylesheet parameter sep is set to ";" and is written after each item's text, giving
        // "tea;cake;".
        assertEquals("tea;cake;", XmlProcessor.transform(DOC, xsl, Map.of("sep", ";"), true));
        String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='shop' type='xs:string'/></xs:schema>";
        // The schema declares shop as a text-only element, so DOC's child elements fail: STATUS is
        // FALSE and the "errors" list is not empty.
        Map result = XmlProcessor.SchemaValidate(DOC, xsd, null);
        assertEquals(Boolean.FALSE, result.get("STATUS"));
        assertFalse(((List) result.get("errors")).isEmpty());
        // A truncated schema is reported as STATUS false in the result map rather than thrown.
        assertEquals(Boolean.FALSE, XmlProcessor.SchemaValidate(DOC, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element", null).get("STATUS"));
        assertTrue(XmlProcessor.IsXML(DOC));
        assertFalse(XmlProcessor.IsXML("<a>"));
        String external = "<!DOCTYPE a [<!ENTITY e SYSTEM 'file:///etc/hostname'>]><a>&e;</a>";
        // The external entity is not expanded: parsing does not fail and the element's text comes
        // back empty.
        assertEquals("", ((org.w3c.dom.Document) XmlProcessor.parse(external, false).getFirstNode()).getDocumentElement().getTextContent());
        // An unclosed element makes parse throw XmlProcessException.
        assertThrows(XmlProcessor.XmlProcessException.class, () -> XmlProcessor.parse("<a>", false));
    }

    @Test
    void typeValidators() {
        assertTrue(valid("integer", "42"));
        assertFalse(valid("integer", "4.2"));
        assertTrue(valid("email", "a.b@example.org"));
        assertFalse(valid("email", "a@b"));
        // Changing only the last digit makes the card number fail, so a check digit is verified;
        // the spaces between digit groups are accepted.
        assertTrue(valid("creditcard", "4111 1111 1111 1111"));
        assertFalse(valid("creditcard", "4111 1111 1111 1112"));
        assertTrue(valid("variablename", "a.b[1]"));
        assertFalse(valid("variablename", "1a"));
        CFNumberValidator range = new CFNumberValidator();
        range.setLowerBound(false, 1);
        range.setUpperBound(false, 10);
        // With these bounds 10 passes and 11 throws, so the upper bound is inclusive.
        range.validate("10");
        assertThrows(CFTypeValidationException.class, () -> range.validate("11"));
        // The pattern has to match the whole value: "ab" matches, but the trailing "d" makes the
        // value fail.
        assertThrows(CFTypeValidationException.class, () -> CFTypeValidatorFactory.getRegExValidator("[a-c]+").validate("abd"));
    }

    /**
     * Turns a validation failure into false; any other exception still reaches the test and fails
     * it.
     */
    private static boolean valid(String type, Object value) {
        try {
            CFTypeValidatorFactory.getExtendedValidator(type).validate(value);
            return true;
        } catch (CFTypeValidationException e) {
            return false;
        }
    }

    @Test
    void contextEncoders() {
        assertEquals("&lt;b&gt;&amp;", ESAPIUtils.encodeForHTML("<b>&", false));
        // With true the input is percent-decoded first, so %3Cb%3E becomes <b> and is then
        // HTML-encoded.
        assertEquals("&lt;b&gt;", ESAPIUtils.encodeForHTML("%3Cb%3E", true));
        assertEquals("a+b%26c", ESAPIUtils.encodeFor("url", "a b&c"));
        // A value percent-encoded twice (%25 followed by 3C) is rejected with
        // EncodingUtilException when all three flags are true.
        assertThrows(ESAPIUtils.EncodingUtilException.class, () -> ESAPIUtils.canonicalize("%253C", true, true, true));
        // The script element is removed and the b element is kept.
        assertEquals("<b>ok</b>", ESAPIUtils.getSafeHTML("<b>ok</b><script>alert(1)</script>", null, false));
        assertFalse(ESAPIUtils.isSafeHTML("<script>alert(1)</script>", null));
    }
}
