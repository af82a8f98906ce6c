/*
 * Expression node pairing an attribute name with its value child; the node's type copies the
 * value's type when it is built.
 */
package coldfusion.compiler;

/**
 * name = value, as a tag attribute or a named function argument. The value is the only child.
 */
public class ASTtagAttribute extends ExprNode {
    private String name;

    ASTtagAttribute(int id) {
        super(id);
    }

    ASTtagAttribute(String name, ExprNode value) {
        super(cfml40TreeConstants.JJTTAGATTRIBUTE);
        this.name = name;
        addChild(value);
        setType(value.getType());
    }

    public String getName() {
        return name;
    }

    public ExprNode getValueNode() {
        // Requires the value child: the id-only constructor adds none, so one must be added before
        // this is called.
        return (ExprNode) children[0];
    }
}
