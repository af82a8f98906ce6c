/*
 * A parse-tree node for an indexed access. The constructor splices it between the stem and the
 * stem's former parent. Each index is kept both in indices and as an "INDEXn" named attribute, and
 * setNamedAttribute keeps the two in step.
 */
package coldfusion.compiler;

import java.util.Vector;

/**
 * stem[index]. indices holds the index expressions, whose parent is this node.
 */
public class ASTarrayReference extends VariableReference implements IndexedVariable {
    Vector indices = new Vector();
    protected boolean addedInElvisOperator = false;

    ASTarrayReference(VariableReference root, ExprNode index, CFMLParserBase parser) {
        super(ARRAY_REFERENCE);
        setType(Object.class);
        // The node takes over the stem's parent and then becomes the stem's parent, inserting
        // itself into the tree.
        jjtSetParent(root.jjtGetParent());
        setStem(root);
        root.jjtSetParent(this);
        // The stem is no longer the last step of the reference, because this node now follows it.
        root.isLeafReference = false;
        indices.add(index);
        index.jjtSetParent(this);
        // Also a named attribute, so tree walks reach and rewrite the index.
        setNamedAttribute("INDEX0", index);
        setParser(parser);
        if (root.startToken != null) {
            setStartToken(root.startToken);
        }
    }

    public ExprNode getIndex(int i) {
        return (ExprNode) indices.elementAt(i);
    }

    public void setNamedAttribute(String key, Node value) {
        super.setNamedAttribute(key, value);
        // The number after "INDEX" picks the slot: "INDEX0" replaces the first index. The null
        // check covers calls that arrive before the field initializer has run. Only existing slots
        // are replaced, and a number at or beyond the size throws.
        if (key.startsWith("INDEX") && value != null && indices != null) {
            indices.set(Integer.parseInt(key.substring(5)), value);
        }
    }

    public boolean isAddedInElvisOperator() {
        return addedInElvisOperator;
    }

    public void setAddedInElvisOperator(boolean addedInElvisOperator) {
        this.addedInElvisOperator = addedInElvisOperator;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        // The walk is pre-order: this node first, then the stem, then the indices in order.
        visitor.visit(this);
        getStem().accept(visitor);
        for (int i = 0; i < indices.size(); i++) {
            getIndex(i).accept(visitor);
        }
    }
}
