package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidXMLException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.xfdf.XFDFService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Parent;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Builds XFDF data (xfdf, fields, then field elements with a name attribute and value children)
 * from queued form parameters. The data is either built fresh or merged into the data exported
 * from the PDF.
 */
public class XFDFDataXMLGenerator extends DataXMLGenerator {
    private Document doc = null;
    /**
     * The stack of currently open subforms. Each addChildNode copies it into the front of the new
     * field's path.
     */
    private ArrayList subforms = new ArrayList();
    private PDFDocument PDFdoc = null;

    private static final String FIELDS = "fields";
    private static final String FIELD = "field";
    private static final String NAME = "name";
    private static final String XFDF = "xfdf";
    private static final String VALUE = "value";

    public static final String XFDF_START_NODE = "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">";
    public static final String FIELDS_START_NODE = "<fields>";
    public static final String FIELDS_END_NODE = "</fields>";
    public static final String XFDF_END_NODE = "</xfdf>";
    public static final String XFDF_NAMESPACE = "http://ns.adobe.com/xfdf/";

    public XFDFDataXMLGenerator(PDFDocument PDFdoc) {
        this.PDFdoc = PDFdoc;
    }

    /**
     * When overwritedata is true, this starts from an empty xfdf/fields tree. Otherwise it merges
     * into the form's current exported data. Each queued path is matched against existing fields
     * by name, and any missing levels are created.
     */
    public void createFormXMLData(boolean overwritedata) throws PDFSecurityException,
            PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException {
        // first check if we are asked to overwrite existing data or still append
        Element fieldsNode = null;
        if (overwritedata) {
            // create a new member xml document
            Element xfdf = new Element(XFDF);
            doc = new Document(xfdf);
            fieldsNode = new Element(FIELDS);
            xfdf.addContent(fieldsNode);
        } else {
            // in this case we need to still pick up the fdf and append to it
            // so lets first pick it up into an xml structure
            String previousDataXML = getOldDataXML();
            if (previousDataXML != null) {
                final StringReader stringStream = new StringReader(previousDataXML);
                final SAXBuilder builder = new SAXBuilder();
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                try {
                    doc = builder.build(stringStream);
                    List nodes = doc.getContent();
                    // The cast needs the document's first content node to be the root element.
                    Element rootNode = (Element) nodes.get(0);
                    boolean hasFieldsElement = false;
                    if (!XFDF.equalsIgnoreCase(rootNode.getName())) {
                        throw new MissingXFDFInXMLException();
                    }
                    // get the fields node
                    List children = rootNode.getContent();
                    for (int i = 0; i < children.size(); i++) {
                        // Every content node checked before the fields element must be an element,
                        // or this cast fails.
                        fieldsNode = (Element) children.get(i);
                        if (FIELDS.equalsIgnoreCase(fieldsNode.getName())) {
                            hasFieldsElement = true;
                            break;
                        }
                    }
                    // If no fields element was found, fieldsNode still holds the last child
                    // examined, so it has to be replaced here.
                    if (!hasFieldsElement) {
                        fieldsNode = new Element(FIELDS);
                        rootNode.addContent(fieldsNode);
                    }
                } catch (final IOException ioex) {
                    throw new PDFFormException(ioex);
                } catch (JDOMException jdomex) {
                    throw new PDFFormException(jdomex);
                }
            }
        }

        // now start traversing through allTagNodes in order
        for (int i = 0; i < formParams.size(); i++) {
            // Each entry holds the subform details in order, with the field detail in the last
            // slot.
            Object[] searchNodeDetail = (Object[]) formParams.get(i);
            MatchedNode node = searchNodes(fieldsNode, searchNodeDetail);
            // A depth of -1 means not even the first path level matched, so creation starts at the
            // fields element.
            if (node.getDepth() == -1) {
                node.setNode(fieldsNode);
            }
            setNodeValues(node, searchNodeDetail);
        }
    }

    /**
     * A sequence above 1 is rejected, so every step of a path refers to a single instance. A List
     * value marks a list box with several selected values.
     */
    public void addChildNode(String nodeName, Object obj, int sequence) {
        if (sequence > 1) {
            throw new PDFFormException(RB.getString(PDFFormException.class,
                    "cfpdfform.indexNotValidInAcroform"));
        }
        Object[] navigationPath = new Object[subforms.size() + 1];
        for (int i = 0; i < subforms.size(); i++) {
            FormParamDetail detail = (FormParamDetail) peekSubform(i);
            navigationPath[i] = detail;
        }
        if (obj instanceof List) {
            // Field is list box, which can have multiple default values
            navigationPath[subforms.size()] = new FormParamDetail(nodeName,
                    (List) obj, sequence);
        } else {
            navigationPath[subforms.size()] = new FormParamDetail(nodeName,
                    Cast._String(obj), sequence);
        }
        formParams.add(navigationPath);
    }

    public void addChildNode(String nodeName, String text) {
        addChildNode(nodeName, text, 1);
    }

    public String toString() {
        // The bytes are decoded as UTF-8, the outputter's encoding.
        byte[] DOMBytes = getXML();
        try {
            return new String(DOMBytes, "UTF-8");
        } catch (final UnsupportedEncodingException ueex) {
            throw new PDFFormException(ueex);
        }
    }

    /**
     * Must be balanced by popSubform. Fields added in between carry this subform in their path.
     */
    public void pushSubform(String subformName, int sequence) {
        if (sequence > 1) {
            throw new PDFFormException(RB.getString(PDFFormException.class,
                    "cfpdfform.indexNotValidInAcroform"));
        }
        // record the subform so that child nodes added later get it as part
        // of their navigation path
        FormParamDetail detail = new FormParamDetail(subformName, sequence);
        subforms.add(detail);
    }

    /**
     * On an empty stack, remove(-1) throws IndexOutOfBoundsException.
     */
    public Object popSubform() {
        FormParamDetail detail = (FormParamDetail) subforms.remove(subforms
                .size() - 1);
        return detail;
    }

    private Object peekSubform(int i) {
        FormParamDetail detail = (FormParamDetail) subforms.get(i);
        return detail;
    }

    private String getOldDataXML() throws PDFSecurityException,
            PDFInvalidDocumentException, PDFIOException, PDFInvalidXMLException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exports the form's current field values as XFDF into memory, then decodes them as UTF-8.
        XFDFService.exportFormData(PDFdoc, out);
        try {
            return out.toString("UTF-8");
        } catch (final UnsupportedEncodingException ueex) {
            throw new PDFFormException(ueex);
        }
    }

    /**
     * Creates the field elements missing below the matched depth, then writes the value or the
     * list box selections.
     */
    private void setNodeValues(MatchedNode node, Object[] searchNodeDetail) {
        FormParamDetail pdfformParamDetail = (FormParamDetail) searchNodeDetail[searchNodeDetail.length - 1];
        String value = pdfformParamDetail.getValue();
        boolean listBox = pdfformParamDetail.isListBox();
        List listBoxSelection = pdfformParamDetail.getListBoxSelection();
        if (value == null && listBoxSelection == null) {
            throw new PDFFormException(RB.getString(PDFFormException.class,
                    "cfpdfform.invalidUseofpdfformtags"));
        }
        Element currentNode = (Element) node.getNode();
        // Traverse and create a field node for each depth/through the search
        // Detail array in case traversal stopped at end of tree
        if (node.getDepth() != (searchNodeDetail.length - 1)) {
            // start traversing from depth and create field per depth
            for (int i = node.getDepth() + 1; i < searchNodeDetail.length; i++) {
                // This node is not present, so lets create one with name
                // attribute for each field
                FormParamDetail formParamDetail = (FormParamDetail) searchNodeDetail[i];
                Element newNode = new Element(FIELD);
                // lets add the name attribute
                Attribute fieldName = new Attribute(NAME, formParamDetail
                        .getName());
                newNode.setAttribute(fieldName);
                currentNode.addContent(newNode);
                // change the currentNode
                currentNode = newNode;
            }
        }
        // already decided somewhere that there is a value for this field
        if (!(value == null && listBoxSelection == null)) {
            // It dont matter whether its listbox or not, if this node has a
            // value
            // then either create it or replace it in the <value> tag
            Element valueNode = null;
            List children = currentNode.getContent();
            if (children != null) {
                for (int j = 0; j < children.size(); j++) {
                    // Every content node checked before a value child must be an element, or this
                    // cast fails.
                    Element child = (Element) children.get(j);
                    if (VALUE.equalsIgnoreCase(child.getName())) {
                        valueNode = child;
                        break;
                    }
                }
            }
            if (valueNode != null) {
                if (listBox) {
                    // remove all the text content of this node first
                    currentNode.removeContent();
                    setText(currentNode, listBoxSelection);
                } else {
                    // reset the text to be the one specified
                    valueNode.setText(value);
                }

            } else {
                if (listBox) {
                    setText(currentNode, listBoxSelection);
                } else {
                    currentNode.addContent(new Element(VALUE).setText(value));
                }
            }
        }
    }

    /**
     * Walks the path one level at a time. At each level it takes the first child "field" element
     * whose name attribute matches the path name, ignoring case. Returns the deepest matched node
     * with its level index, or -1 when the first level does not match. A null path throws.
     */
    private MatchedNode searchNodes(Object node, Object[] searchDetail) {
        // lets assume we have some depth and keep traversing and keep appending
        // the nodes in the tree.
        // We stop at -1 and store the last node, we know where we have to start
        // from add more nodes.
        if (searchDetail == null) {
            throw new PDFFormException();
        }
        int depth = searchDetail.length;
        for (int i = 0; i < depth; i++) {
            List children = null;
            boolean matched = false;
            if (node instanceof Parent) {
                children = ((Parent) node).getContent();
            }
            if (children == null) {
                return new MatchedNode(node, i - 1);
            }
            Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                Object child = iterator.next();
                if (!(child instanceof Element)) {
                    continue;
                }
                Element childElem = (Element) child;
                String nodeName = childElem.getName();
                String fieldName = childElem.getAttributeValue(NAME);
                FormParamDetail formParamDetail = (FormParamDetail) searchDetail[i];
                if (nodeName.equalsIgnoreCase(FIELD)
                        && fieldName.equalsIgnoreCase(formParamDetail
                                .getName())) {
                    node = childElem;
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                // Returns the last matched node and its level, so creation resumes at level i.
                return new MatchedNode(node, i - 1);
            }
            // we have got something, check if we are at the last node with
            // depth
            if (i == (depth - 1)) {
                return new MatchedNode(node, i);
            }
        }
        // Reached only for an empty path.
        throw new PDFFormException();

    }

    public byte[] getXML() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final XMLOutputter outputter = new XMLOutputter();
        try {
            // Writing to a ByteArrayOutputStream does not itself raise IOException.
            outputter.output(doc, out);
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    /**
     * Each selection becomes its own value child. A non-String entry raises ListBoxValueException.
     * A null list adds nothing.
     */
    private void setText(Element elem, List listBoxSelection) {
        // if null then set no text and return
        if (listBoxSelection == null) {
            return;
        }
        // else start traversing through the selected item list and set each
        // value
        String selectedOption = null;
        for (Iterator iter = listBoxSelection.iterator(); iter.hasNext();) {
            try {
                selectedOption = (String) iter.next();
            } catch (ClassCastException classcastex) {
                throw new ListBoxValueException(classcastex);
            }
            Element newChild = new Element(VALUE);
            newChild.setText(selectedOption);
            elem.addContent(newChild);
        }
    }

    public static class MissingXFDFInXMLException extends ApplicationException {
    }
}
