/*
 * Plain serializable bean wrapping one DOM Document; the setter stores the given document and the
 * getter returns that same object.
 */
package coldfusion.xml.rpc;

import org.w3c.dom.Document;

/**
 * An XML document returned from a component over Axis2 (CFComponentSkeleton) where the declared
 * type is untyped.
 */
public class DocumentDelegate implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Document document;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
