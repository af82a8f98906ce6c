/*
 * Static helpers behind the XML functions. They create an empty namespace-aware document, create
 * elements owned by a document, and find the position of the Nth element child with a given name.
 * Each argument and result is an XmlNodeList around one DOM node, and new elements take the
 * case-sensitivity flag of the wrapper they come from.
 */
package coldfusion.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** XmlNew, XmlElemNew and XmlChildPos. */
public final class XmlFunctions {

    private XmlFunctions() {
    }

    public static XmlNodeList XmlDocumentNew(boolean caseSensitive) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return new XmlNodeList(f.newDocumentBuilder().newDocument(), caseSensitive);
        } catch (ParserConfigurationException e) {
            // A ParserConfigurationException is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static XmlNodeList XmlElementNew(XmlNodeList docObj, String name) {
        // The element is created but not attached; the caller must insert it into the tree.
        return new XmlNodeList(document(docObj, "XmlElemNew").createElement(name), docObj.isCaseSensitive());
    }

    public static XmlNodeList XmlElementNew(XmlNodeList docObj, String namespaceURI, String qualifiedName) {
        return new XmlNodeList(document(docObj, "XmlElemNew").createElementNS(namespaceURI, qualifiedName), docObj.isCaseSensitive());
    }

    /**
     * Accepts a document, or any node that belongs to one and gives its owner. An empty wrapper or
     * a node without an owner document fails, naming func.
     */
    private static Document document(XmlNodeList docObj, String func) {
        Node n = docObj.getFirstNode();
        if (n instanceof Document) return (Document) n;
        if (n != null && n.getOwnerDocument() != null) return n.getOwnerDocument();
        throw new XmlUnsupportedArgumentException(func, "XmlDocument");
    }

    /**
     * The 1-based position among the element children of parent (its XmlChildren) of the Nth child
     * named childName, or -1 when there is no such child.
     */
    public static int getNthChildIndex(XmlNodeList parent, String childName, int n) {
        Node p = parent.getFirstNode();
        if (p == null) return -1;
        // pos counts every element child and found only the matching ones, so the result indexes
        // XmlChildren. With children a, b, a and n=2 for "a", the result is 3.
        int pos = 0, found = 0;
        for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling()) {
            // Text, comments and other non-element nodes are skipped and not counted.
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;
            pos++;
            String name = c.getNodeName();
            boolean same = parent.isCaseSensitive() ? name.equals(childName) : name.equalsIgnoreCase(childName);
            // found is at least 1 after the increment, so n of 0 or less never matches and gives
            // -1.
            if (same && ++found == n) return pos;
        }
        return -1;
    }
}
