/*
 * A tree node with an array of children, a parent link, start and end tokens, and the parser that
 * built it. Lookups that need the translation context or page file walk up the parent chain, so a
 * node uses the parser of its nearest ancestor that has one. getFunctionDef and
 * getClientScriptParent walk up the same way, starting from the parent. accept visits a node
 * before its children, and getAllChildren lists the descendants in the same preorder.
 */
package coldfusion.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the CFML syntax tree. The id says what kind of node it is (cfml40TreeConstants).
 */
public class Node {
    public int id;
    protected Node parent;
    protected Node[] children;
    protected Token startToken;
    protected Token endToken;
    /** The parser that built the node; gives the translation context and the parse settings. */
    CFMLParserBase parser;
    /** Set on a node that a transform inserted among its siblings, so a tree walk steps over it. */
    boolean insertedNode;
    /** How many nodes a child's transform inserted into this node's children. */
    int insertedNodeCount;

    public Node(int id) {
        this.id = id;
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /** Puts n at index i, growing the array as needed. */
    public void jjtAddChild(Node n, int i) {
        // Grows the array to exactly i + 1 slots; skipped slots stay null and still count in
        // jjtGetNumChildren. With two children, adding at 4 gives length 5, with slots 2 and 3
        // null.
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node[] c = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    /** Appends n as the last child and makes this node its parent. */
    public void addChild(Node n) {
        // Appends at the current length, so after a jjtAddChild that left a gap, the new child
        // lands past the nulls.
        jjtAddChild(n, jjtGetNumChildren());
        n.jjtSetParent(this);
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return children == null ? 0 : children.length;
    }

    /**
     * Throws ClassCastException when the child is not an ExprNode.
     */
    public ExprNode subexpr(int i) {
        return (ExprNode) children[i];
    }

    public Token getStartToken() {
        // Unlike getLine, which answers -1, a missing token here is an error.
        if (startToken == null) {
            throw new IllegalStateException("no start token");
        }
        return startToken;
    }

    public void setStartToken(Token t) {
        startToken = t;
    }

    public Token getEndToken() {
        if (endToken == null) {
            throw new IllegalStateException("no end token");
        }
        return endToken;
    }

    public void setEndToken(Token t) {
        endToken = t;
    }

    /** The source line of the node, -1 when it has no position. */
    public int getLine() {
        return startToken == null ? -1 : startToken.beginLine;
    }

    void setParser(CFMLParserBase p) {
        parser = p;
    }

    public CFMLParserBase getParser() {
        // The node's own parser is checked first, then the nearest ancestor's. The result is null
        // when no node up to the root has one.
        for (Node n = this; n != null; n = n.parent) {
            if (n.parser != null) {
                return n.parser;
            }
        }
        return null;
    }

    NeoTranslationContext getTranslationContext() {
        CFMLParserBase p = getParser();
        // Throws where getPageFile, below, returns null for the same missing parser or context.
        if (p == null || p.getTranslationContext() == null) {
            throw new IllegalStateException("no translation context");
        }
        return p.getTranslationContext();
    }

    public File getPageFile() {
        CFMLParserBase p = getParser();
        return p == null || p.getTranslationContext() == null ? null : p.getTranslationContext().getPageFile();
    }

    /** The function the node is in, or null on the page level. */
    public ASTfunctionDefinition getFunctionDef() {
        // Starts at the parent, so a function definition reports the function around it, not
        // itself.
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof ASTfunctionDefinition) {
                return (ASTfunctionDefinition) n;
            }
        }
        return null;
    }

    /** The enclosing cfclient tag whose body is translated to client script, or null. */
    public ASTcftag getClientScriptParent() {
        for (Node n = parent; n != null; n = n.parent) {
            if (n instanceof ASTcftag && "CFCLIENT".equalsIgnoreCase(((ASTcftag) n).getTagName())) {
                return (ASTcftag) n;
            }
        }
        return null;
    }

    /**
     * The base node has no named attributes; NamedAttributeNode overrides this method and
     * getAttrNames.
     */
    public Node getNamedAttribute(String key) {
        return null;
    }

    /** The names of the node's named attributes, or null when it holds none. */
    public java.util.Enumeration getAttrNames() {
        return null;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        // Preorder: the visitor sees the node before any of its children.
        visitor.visit(this);
        walkChildren(visitor);
    }

    public void walkChildren(JJTreeVisitor visitor) throws ParseException {
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            // Every slot up to jjtGetNumChildren must be filled, since a null child here throws
            // NullPointerException.
            children[i].accept(visitor);
        }
    }

    public List<Node> getDirectChildren() {
        List<Node> list = new ArrayList<Node>();
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            list.add(children[i]);
        }
        return list;
    }

    /** Every node below this one, depth first. */
    public List<Node> getAllChildren() {
        List<Node> list = new ArrayList<Node>();
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            list.add(children[i]);
            // Each child is followed by all of its own descendants, so the list is in preorder.
            list.addAll(children[i].getAllChildren());
        }
        return list;
    }

    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }
}
