/*
 * Gives the XML built-in functions a DOM and JAXP implementation. Each XML, XSL or schema argument
 * first goes through getInputSource, which turns raw text into a reader and anything else into a
 * system ID. Parsers always come from builder(), which switches external entities and external DTD
 * loading off unless the options turn them on, and which installs Strict by default so that every
 * parse problem throws. Validation swaps Strict for Collect, which records messages instead of
 * stopping on ordinary errors; its three arrays become the result struct. Failures that reach the
 * caller are wrapped in XmlProcessException, and XmlGetNodeType throws
 * XmlUnsupportedArgumentException for a value that is not a node.
 */
package coldfusion.xml;

import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.util.CaseInsensitiveMap;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XmlParse, XmlValidate, IsXML, XmlTransform, XmlSearch and XmlGetNodeType. An XML, XSL or schema
 * argument is the text itself (it starts with "&lt;"), a URL (http:, https:, file:) or a file
 * path. External entities are not loaded unless the parser options hold ALLOWEXTERNALENTITIES=true.
 */
public final class XmlProcessor {

    /**
     * Indexed by the short returned by Node.getNodeType(). DOM numbers its types from 1
     * (ELEMENT_NODE) to 12 (NOTATION_NODE), so slot 0 is a placeholder.
     */
    private static final String[] NODE_TYPES = {"", "ELEMENT_NODE", "ATTRIBUTE_NODE", "TEXT_NODE",
        "CDATA_SECTION_NODE", "ENTITY_REFERENCE_NODE", "ENTITY_NODE", "PROCESSING_INSTRUCTION_NODE",
        "COMMENT_NODE", "DOCUMENT_NODE", "DOCUMENT_TYPE_NODE", "DOCUMENT_FRAGMENT_NODE", "NOTATION_NODE"};

    /**
     * Only static methods; no instances.
     */
    private XmlProcessor() {
    }

    /** The text, URL or file of an XML argument as an InputSource. */
    public static InputSource getInputSource(String xml) {
        // A leading byte order mark character is dropped so that it cannot hide the "<" test
        // below.
        String s = xml.startsWith("\ufeff") ? xml.substring(1) : xml;
        // Text is trimmed before parsing because the parser rejects anything, even whitespace,
        // before an XML declaration.
        if (s.trim().startsWith("<")) return new InputSource(new StringReader(s.trim()));
        String t = s.trim();
        if (t.matches("(?i)(https?|file):.*")) return new InputSource(t);
        // Anything else is a file path. A relative path is resolved against the process's working
        // directory and made into a file: URI.
        return new InputSource(new File(t).toURI().toString());
    }

    /**
     * Null options, or options without the key, mean false. The key is matched in any case, the
     * first matching key decides, and its value is read with Cast._boolean.
     */
    private static boolean allowExternal(Map options) {
        if (options == null) return false;
        for (Object k : options.keySet()) {
            if ("ALLOWEXTERNALENTITIES".equalsIgnoreCase(String.valueOf(k))) return Cast._boolean(options.get(k));
        }
        return false;
    }

    /**
     * Every parser in this class comes from here except the one SchemaValidate builds for
     * self-named schemas, which repeats the same entity settings.
     */
    private static DocumentBuilder builder(Map options, Schema schema, ErrorHandler handler) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is on so that schema validation and XPath see qualified names.
        f.setNamespaceAware(true);
        if (!allowExternal(options)) {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setExpandEntityReferences(false);
        }
        // With a schema the parser validates while it parses, and violations reach the error
        // handler.
        if (schema != null) f.setSchema(schema);
        DocumentBuilder b = f.newDocumentBuilder();
        // With no handler given, Strict makes validation errors throw as well as fatal ones.
        b.setErrorHandler(handler != null ? handler : new Strict());
        return b;
    }

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive) {
        return parse(xmlStr, caseSensitive, null, null);
    }

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, String schema) {
        return parse(xmlStr, caseSensitive, schema, null);
    }

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, Map xmlParserOptions) {
        return parse(xmlStr, caseSensitive, null, xmlParserOptions);
    }

    /** The parsed document; with a schema it must also be valid against it. */
    public static XmlNodeList parse(String xmlStr, boolean caseSensitive, String schema, Map xmlParserOptions) {
        try {
            // A null or blank schema argument means no validation, not an error.
            Schema s = schema == null || schema.trim().length() == 0 ? null : schema(schema);
            Document doc = builder(xmlParserOptions, s, null).parse(getInputSource(xmlStr));
            return new XmlNodeList(doc, caseSensitive);
        } catch (Exception e) {
            throw new XmlProcessException(e);
        }
    }

    private static Schema schema(String schema) throws SAXException {
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        InputSource in = getInputSource(schema);
        // Inline schema text is read from its reader; a URL or file is passed as a system ID so
        // the schema factory can fetch it.
        Source src = in.getCharacterStream() != null ? new StreamSource(in.getCharacterStream()) : new StreamSource(in.getSystemId());
        return sf.newSchema(src);
    }

    public static boolean IsXML(String str) {
        return IsXML(str, null);
    }

    /** Whether str is well-formed XML text (a file or URL name is not). */
    public static boolean IsXML(String str, Map xmlParserOptions) {
        // Only literal markup counts: null, and strings that do not start with "<" after trimming,
        // such as paths or URLs, are false without parsing.
        if (str == null || !str.trim().startsWith("<")) return false;
        try {
            // Strict turns any well-formedness problem into an exception, which the catch reports
            // as false.
            builder(xmlParserOptions, null, null).parse(new InputSource(new StringReader(str.trim())));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Validation against the DTD or schema that the document names itself. */
    public static Map SchemaValidate(String xmlStr) {
        // Passing no schema takes the branch that validates against whatever the document names
        // itself.
        return SchemaValidate(xmlStr, null, null);
    }

    public static Map SchemaValidate(Object xml, String xmlSchema) {
        return SchemaValidate(xml, xmlSchema, null);
    }

    /** A struct of status (valid or not) and the arrays errors, fatalerrors and warnings. */
    public static Map SchemaValidate(Object xml, String xmlSchema, Map xmlParserOptions) {
        Collect c = new Collect();
        try {
            // A parsed XML value is serialized from its first node and parsed again, because
            // validation happens only while parsing text.
            String text = xml instanceof XmlNodeList ? serialize(((XmlNodeList) xml).getFirstNode()) : Cast._String(xml);
            if (xmlSchema != null && xmlSchema.trim().length() > 0) {
                // Here Collect records errors and warnings and parsing continues; only a fatal
                // error throws.
                builder(xmlParserOptions, schema(xmlSchema), c).parse(getInputSource(text));
            } else {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                // Turning validation on with the W3C XML Schema language makes the parser use the
                // schema the document refers to.
                f.setValidating(true);
                f.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XMLConstants.W3C_XML_SCHEMA_NS_URI);
                if (!allowExternal(xmlParserOptions)) {
                    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    f.setExpandEntityReferences(false);
                }
                DocumentBuilder b = f.newDocumentBuilder();
                b.setErrorHandler(c);
                b.parse(getInputSource(text));
            }
        } catch (SAXParseException e) {
            // collected by the handler unless it came from compiling the schema
            if (c.fatal.isEmpty()) c.fatal.add(Collect.text(e));
        } catch (Exception e) {
            // I/O or configuration failures become a fatal entry with the exception message, which
            // is "null" when the exception has none.
            c.fatal.add(String.valueOf(e.getMessage()));
        }
        // A case-insensitive map, so the page can read STATUS or status.
        Map result = new CaseInsensitiveMap();
        // Warnings do not affect the status. One warning and no errors gives status true, and one
        // error gives false.
        result.put("status", Boolean.valueOf(c.errors.isEmpty() && c.fatal.isEmpty()));
        result.put("errors", c.errors);
        result.put("fatalerrors", c.fatal);
        result.put("warnings", c.warnings);
        return result;
    }

    /** The output of the XSL transformation of an XML document, parameters passed by name. */
    public static String transform(String xml, String xslStr, Map params, boolean secure) {
        try {
            // This parse always runs without options, so external entities stay off for the XML
            // argument of a transform.
            Document doc = builder(null, null, null).parse(getInputSource(xml));
            return transform(doc, xslStr, params, secure);
        } catch (XmlProcessException e) {
            // Rethrown as is, so a failure from the Node overload is not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new XmlProcessException(e);
        }
    }

    /** With secure, the stylesheet may not call Java extension functions. */
    public static String transform(Node node, String xslStr, Map params, boolean secure) {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            // Secure processing is set on the factory before the stylesheet is compiled, so it
            // applies to that stylesheet.
            if (secure) tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            InputSource in = getInputSource(xslStr);
            Source xsl = in.getCharacterStream() != null ? new StreamSource(in.getCharacterStream()) : new StreamSource(in.getSystemId());
            Transformer t = tf.newTransformer(xsl);
            if (params != null) {
                for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e = (Map.Entry) it.next();
                    // Keys become strings; values are handed to the transformer unchanged.
                    t.setParameter(String.valueOf(e.getKey()), e.getValue());
                }
            }
            StringWriter out = new StringWriter();
            // The node is transformed in place through a DOMSource, so any node can be the input,
            // not just a whole document.
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new XmlProcessException(e);
        }
    }

    /**
     * The XPath result: for a node set an array of XML nodes, otherwise the string value.
     * $name in the expression is read from params.
     */
    public static Object search(XmlNodeList xmlNode, String xPath, Map params) {
        // The XPath is evaluated relative to the first node of the value.
        Node context = xmlNode.getFirstNode();
        XPath xp = XPathFactory.newInstance().newXPath();
        if (params != null) {
            // The parameters are copied into a case-insensitive map so that $ID and $id find the
            // same entry. Only the local part of the variable's name is used, and an unknown
            // variable resolves to null.
            Map vars = new CaseInsensitiveMap();
            vars.putAll(params);
            xp.setXPathVariableResolver((QName q) -> vars.get(q.getLocalPart()));
        }
        try {
            // The node-set form is tried first. An expression such as count(//item) cannot be
            // returned as nodes, so the same expression is evaluated again as a string and yields
            // "3" for three items.
            NodeList nodes = (NodeList) xp.evaluate(xPath, context, XPathConstants.NODESET);
            // The result array takes the case sensitivity of the searched value.
            XmlNodeArray result = new XmlNodeArray(xmlNode.isCaseSensitive());
            for (int i = 0; i < nodes.getLength(); i++) result.addNode(nodes.item(i));
            return result;
        } catch (XPathExpressionException notNodes) {
            try {
                return xp.evaluate(xPath, context, XPathConstants.STRING);
            } catch (XPathExpressionException e) {
                // An expression that fails as a string too, such as one with bad syntax, is
                // wrapped.
                throw new XmlProcessException(e);
            }
        }
    }

    /** The DOM node type name of an XML value ("ELEMENT_NODE"…). */
    public static String getXmlNodeType(Object obj) {
        // Accepts an XML value, read through its first node, or a bare DOM node; anything else,
        // including null, is rejected.
        Node n = obj instanceof XmlNodeList ? ((XmlNodeList) obj).getFirstNode() : obj instanceof Node ? (Node) obj : null;
        if (n == null) throw new XmlUnsupportedArgumentException("XmlGetNodeType", "XmlNode");
        short t = n.getNodeType();
        // A type outside 1 to 12 gives "" instead of an index error; type 1 gives "ELEMENT_NODE".
        return t > 0 && t < NODE_TYPES.length ? NODE_TYPES[t] : "";
    }

    private static String serialize(Node node) throws Exception {
        StringWriter out = new StringWriter();
        // A transformer created with no stylesheet copies the node unchanged into text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    /** Treats every parse problem as fatal, and keeps the parser from printing it. */
    private static class Strict implements ErrorHandler {
        /**
         * Warnings are dropped.
         */
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    }

    /**
     * Records messages for SchemaValidate instead of stopping on the first one. Warnings and
     * errors are stored and the parse goes on; a fatal error is stored and rethrown, since the
     * parser cannot continue after it.
     */
    private static class Collect implements ErrorHandler {
        final Array errors = new Array(), fatal = new Array(), warnings = new Array();

        private static String text(SAXParseException e) {
            return "[Error] :" + e.getLineNumber() + ":" + e.getColumnNumber() + ": " + e.getMessage();
        }

        public void warning(SAXParseException e) {
            warnings.add(text(e));
        }

        public void error(SAXParseException e) {
            errors.add(text(e));
        }

        public void fatalError(SAXParseException e) throws SAXException {
            fatal.add(text(e));
            // Rethrown after recording so that the parse stops; SchemaValidate's SAXParseException
            // catch then sees fatal non-empty and does not add the message again.
            throw e;
        }
    }

    /** XML, XSL or XPath that cannot be read or applied; the cause says why. */
    public static class XmlProcessException extends ExpressionException {
        public String detail;

        public XmlProcessException(Throwable cause) {
            super(cause);
            // The cause must not be null, because its message is read here. A cause without a
            // message leaves detail as the text "null".
            this.detail = String.valueOf(cause.getMessage());
        }
    }
}
