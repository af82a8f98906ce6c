/*
 * Moves XFA form data both ways over the PDFBox view of the document. getOldDataXML returns the
 * data already stored in the form. storeInFormParamsMap flattens the inherited formParams paths
 * into dotted keys, which setAllPDFFieldAppearance then writes into matching AcroForm fields.
 * createFormXMLData rebuilds data XML from the same paths, using a stack of open subform elements,
 * and getXML or toString return the last result. The order of calls matters:
 * setAllPDFFieldAppearance sees only what storeInFormParamsMap stored, and getXML returns empty
 * bytes until createFormXMLData has run.
 */
package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The data of a static XFA form: reads the form's current data XML, and writes values given as
 * a struct into the form's fields, whose appearances are made again.
 */
public class XFADataXMLGenerator extends DataXMLGenerator {
    private final PDFDocument pdfDoc;
    /**
     * Maps each dotted path to its value, in the order of formParams. When several keys match one
     * field, the later entry is written last and its value stays.
     */
    private final Map<String, String> formParamsMap = new LinkedHashMap<>();
    private String xml = "";
    /**
     * Stack of open elements while createFormXMLData runs. The DOM document itself sits at the
     * bottom, so the first name of a path is appended to the document.
     */
    private final java.util.Deque<Node> subforms = new java.util.ArrayDeque<>();
    /**
     * The DOM being built; createFormXMLData replaces it on every call.
     */
    private Document doc;

    public XFADataXMLGenerator(PDFDocument pdfDoc) {
        this.pdfDoc = pdfDoc;
    }

    /** The first element under xfa:data of the form's datasets packet, as text; "" when there is none. */
    public String getOldDataXML() throws IOException {
        PDAcroForm form = pdfDoc.getPDDocument().getDocumentCatalog().getAcroForm();
        // Without an AcroForm or an XFA stream there is no stored data, so the result is "".
        if (form == null || form.getXFA() == null)
            return "";
        try {
            Document xfa = form.getXFA().getDocument();
            // The "*" namespace matches an element named data in any namespace; the first one in
            // document order is used.
            Node data = xfa.getElementsByTagNameNS("*", "data").item(0);
            // Text nodes such as whitespace are skipped and only the first element child is
            // serialized. A missing data element, or one with no element children, gives "".
            for (Node child = data == null ? null : data.getFirstChild(); child != null; child = child.getNextSibling())
                if (child instanceof Element)
                    return serialize(child);
            return "";
        } catch (Exception e) {
            // Any parse or transform failure is rethrown as IOException, with the original as its
            // cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Keys each value by its path of names, joined with dots. */
    public void storeInFormParamsMap() {
        // Each entry of formParams is an Object[] of FormParamDetail, running from the outermost
        // name down to the field.
        for (Object params : formParams) {
            StringBuilder path = new StringBuilder();
            String value = null;
            for (Object param : (Object[]) params) {
                FormParamDetail detail = (FormParamDetail) param;
                // For the names form1, sub, name the key becomes form1.sub.name. The dot is left
                // out only while the builder is still empty.
                path.append(path.length() == 0 ? "" : ".").append(detail.getName());
                // Overwritten at each step, so only the last detail's value is kept.
                value = detail.getValue();
            }
            // A repeated path replaces the earlier value but keeps its first position in the map.
            formParamsMap.put(path.toString(), value);
        }
    }

    /** Sets every field whose name path (without [n] indexes) ends with a stored path. */
    public void setAllPDFFieldAppearance() throws IOException {
        PDAcroForm form = pdfDoc.getPDDocument().getDocumentCatalog().getAcroForm();
        // Without an AcroForm there are no fields, so nothing is written.
        if (form == null)
            return;
        for (PDField field : form.getFieldTree()) {
            // Only terminal fields hold values. The field tree also yields non-terminal nodes, and
            // those are skipped.
            if (!(field instanceof PDTerminalField))
                continue;
            // Removing the indexes turns form1[0].sub[0].name[0] into form1.sub.name, so it can be
            // compared with the dotted keys.
            String name = field.getFullyQualifiedName().replaceAll("\\[\\d+\\]", "");
            // A key matches the whole name or a tail that starts after a dot, so the key name
            // matches form1.sub.name but not form1.sub.lastname. Entries with null values are
            // never written.
            for (Map.Entry<String, String> entry : formParamsMap.entrySet())
                if (entry.getValue() != null && (name.equals(entry.getKey()) || name.endsWith("." + entry.getKey())))
                    field.setValue(entry.getValue());
        }
    }

    /** Builds the data XML from the stored values, one element a name. */
    public void createFormXMLData(boolean customData) throws Exception {
        // A new document is made on each call, so nothing from an earlier build carries over.
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        subforms.clear();
        // With the document at the bottom of the stack, the outermost subform of each path is
        // appended to the document directly.
        subforms.push(doc);
        for (Object params : formParams) {
            Object[] path = (Object[]) params;
            // Every name but the last is a subform. Index 0 reuses the first existing element of
            // that name, so paths that share a prefix share elements.
            for (int i = 0; i < path.length - 1; i++)
                pushSubform(((FormParamDetail) path[i]).getName(), 0);
            FormParamDetail leaf = (FormParamDetail) path[path.length - 1];
            // The last name always becomes a new leaf element, even when one of that name already
            // exists, so repeated paths give repeated leaves.
            addChildNode(leaf.getName(), leaf.getValue(), 0);
            // Pops as many times as it pushed, so the stack holds only the document again before
            // the next path.
            for (int i = 0; i < path.length - 1; i++)
                popSubform();
        }
        // Serializes the root element without an XML declaration. If no path added anything, xml
        // is "".
        xml = doc.getDocumentElement() == null ? "" : serialize(doc.getDocumentElement());
    }

    /**
     * Finds the nodeIndex-th child element named nodeName under the top of the stack, creating one
     * if needed, and pushes it. Callers must later undo this with popSubform.
     */
    public void pushSubform(String nodeName, int nodeIndex) {
        Node parent = subforms.peek();
        Element element = null;
        int seen = 0;
        // seen counts only elements with the same name, so index 1 picks the second sub even when
        // other elements lie between them.
        for (Node child = parent.getFirstChild(); child != null && element == null; child = child.getNextSibling())
            if (child instanceof Element && nodeName.equals(child.getNodeName()) && seen++ == nodeIndex)
                element = (Element) child;
        if (element == null) {
            // When no match is found, a single element is appended whatever nodeIndex is. Index 3
            // on a parent with one match yields a second element, not a fourth.
            element = doc.createElement(nodeName);
            parent.appendChild(element);
        }
        subforms.push(element);
    }

    /**
     * Appends a new element under the top of the stack. A null value leaves it empty; any other
     * value is written as its toString text.
     */
    public void addChildNode(String nodeName, Object nodeValue, int dataType) {
        Element element = doc.createElement(nodeName);
        if (nodeValue != null)
            element.setTextContent(nodeValue.toString());
        subforms.peek().appendChild(element);
    }

    public Object popSubform() {
        return subforms.pop();
    }

    /**
     * The xml from the last createFormXMLData, encoded as UTF-8; empty until that has run.
     */
    public byte[] getXML() {
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    public String toString() {
        return xml;
    }

    /**
     * Copies one node to text with an identity transform, leaving out the XML declaration.
     */
    private static String serialize(Node node) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}
