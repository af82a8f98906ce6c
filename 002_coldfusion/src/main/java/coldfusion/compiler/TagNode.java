/*
 * Represents a tag in the syntax tree: its name, its attribute expressions kept in the base
 * class's named-attribute map, and attrOrder, which remembers the order in which addAttribute was
 * called. The parser adds each attribute it reads through addAttribute. accept visits the tag
 * itself, then walkChildren visits each attribute expression and finally the body children through
 * the base class walk.
 */
package coldfusion.compiler;

/**
 * A CFML tag. Its attributes are named attributes of the node; the tag's body is its children.
 */
public abstract class TagNode extends StatementNode {
    protected String tagName;
    /** Attribute names in source order. */
    protected java.util.List<String> attrOrder = new java.util.ArrayList<String>();

    public TagNode(int id) {
        super(id);
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * The name is appended even when it is already present, so attrOrder can list a name twice.
     * The value is parented to this tag before it is stored.
     */
    public void addAttribute(String name, ExprNode value) {
        attrOrder.add(name);
        value.jjtSetParent(this);
        setNamedAttribute(name, value);
    }

    public ExprNode getAttrNode(String name) {
        return (ExprNode) getNamedAttribute(name);
    }

    public boolean containsArgumentsAttr() {
        return getNamedAttribute("attributecollection") != null;
    }

    /** Places an error found in this tag at the tag's start when it has no place yet. */
    public ParseException setStartLocation(ParseException pex) {
        // An existing error token is never overwritten, and a tag with no start token returns the
        // exception unchanged.
        if (pex._getErrorToken() == null && startToken != null) {
            pex.setStartToken(startToken);
        }
        return pex;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    /** The attributes' expressions first, then the body. */
    public void walkChildren(JJTreeVisitor visitor) throws ParseException {
        for (java.util.Enumeration e = getAttrNames(); e.hasMoreElements();) {
            getNamedAttribute((String) e.nextElement()).accept(visitor);
        }
        super.walkChildren(visitor);
    }
}
