/*
 * Wraps DOM nodes as the CFML XML value; everything except item and getLength works on the first
 * node alone. get resolves member access through special keys and child names, siblings gathers
 * same-named elements for indexed access, and toString serializes the node. Wrappers made along
 * the way take the same case-sensitivity flag, so a whole document keeps one rule for matching
 * names.
 */
package coldfusion.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML value of CFML: a list of DOM nodes, the first of which a single XML object stands for.
 */
public class XmlNodeList implements NodeList {
    private final List<Node> nodes = new ArrayList<Node>();
    /**
     * False when the one-argument constructor is used.
     */
    private boolean caseSensitive;

    public XmlNodeList(Node node) {
        // A null node gives an empty list, for which get returns null and toString the empty
        // string.
        if (node != null)
            nodes.add(node);
    }

    /** caseSensitive: whether element and attribute names of this document are matched with case. */
    public XmlNodeList(Node node, boolean caseSensitive) {
        this(node);
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Node getFirstNode() {
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public Node item(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength() {
        return nodes.size();
    }

    /**
     * x.key: XmlRoot of a document, XmlName, XmlText, XmlAttributes, XmlChildren or XmlParent of a
     * node, else its first child element of that name; null when there is none.
     */
    public Object get(String key) {
        Node node = getFirstNode();
        if (node == null) return null;
        // A document answers only for its root element: XmlRoot, or the root's own name, returns
        // it and any other key gives null. For a document without a root, XmlRoot gives an empty
        // wrapper.
        if (node instanceof org.w3c.dom.Document) {
            node = ((org.w3c.dom.Document) node).getDocumentElement();
            if (key.equalsIgnoreCase("XmlRoot") || node != null && matches(node, key)) return new XmlNodeList(node, caseSensitive);
            return null;
        }
        // Special keys ignore case, whatever the flag says.
        if (key.equalsIgnoreCase("XmlName")) return node.getNodeName();
        if (key.equalsIgnoreCase("XmlParent")) return node.getParentNode() == null ? null : new XmlNodeList(node.getParentNode(), caseSensitive);
        if (key.equalsIgnoreCase("XmlAttributes")) return node instanceof org.w3c.dom.Element ? new XmlNodeMap((org.w3c.dom.Element) node) : null;
        StringBuilder text = new StringBuilder();
        XmlNodeArray children = new XmlNodeArray(caseSensitive);
        // One pass gathers the text, the element children and the first element named key. Because
        // it returns at that first match, a child named like a special key, such as XmlText, wins
        // over the key.
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            // Only direct text and CDATA children are joined, so text inside nested elements is
            // left out.
            if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) text.append(c.getNodeValue());
            else if (c.getNodeType() == Node.ELEMENT_NODE) {
                if (matches(c, key)) return new XmlNodeList(c, caseSensitive);
                children.addNode(c);
            }
        }
        // XmlValue gives the same text as XmlText.
        if (key.equalsIgnoreCase("XmlText") || key.equalsIgnoreCase("XmlValue")) return text.toString();
        return key.equalsIgnoreCase("XmlChildren") ? children : null;
    }

    /** x.a[i] counts in these: the elements of the node's name beside it, the node among them. */
    public XmlNodeArray siblings() {
        // An empty wrapper gives an empty list, and a node with no parent gives just itself if it
        // is an element.
        XmlNodeArray same = new XmlNodeArray(caseSensitive);
        Node node = getFirstNode();
        // For <r><a/><b/><a/></r>, from either a, the result holds both a elements in document
        // order.
        for (Node c = node == null || node.getParentNode() == null ? node : node.getParentNode().getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() == Node.ELEMENT_NODE && matches(c, node.getNodeName())) same.addNode(c);
        return same;
    }

    private boolean matches(Node node, String name) {
        // Used for element names only; the special keys above always ignore case.
        return caseSensitive ? node.getNodeName().equals(name) : node.getNodeName().equalsIgnoreCase(name);
    }

    /** The XML text of the node (toString(x), #x#); an attribute gives its value. */
    public String toString() {
        Node node = getFirstNode();
        // An attribute gives its value, and an empty wrapper the empty string.
        if (node == null || node instanceof org.w3c.dom.Attr) return node == null ? "" : node.getNodeValue();
        java.io.StringWriter out = new java.io.StringWriter();
        try {
            // An identity transformer from the default factory writes the node and its subtree as
            // XML text.
            javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(node),
                    new javax.xml.transform.stream.StreamResult(out));
        } catch (javax.xml.transform.TransformerException e) {
            // toString can declare no checked exception, so the failure is rethrown as
            // XmlProcessor.XmlProcessException.
            throw new XmlProcessor.XmlProcessException(e);
        }
        return out.toString();
    }
}
