/*
 * Constant node whose value sits as the first element of tokens; the node's type is derived from
 * the value's Java class.
 */
package coldfusion.compiler;

import java.util.Vector;

/**
 * A constant. tokens holds the value (String, Double, Boolean) as its first element.
 */
public class ASTliteral extends ExprNode {
    public Vector tokens = new Vector();

    ASTliteral(int id) {
        super(id);
    }

    ASTliteral(Object value) {
        super(cfml40TreeConstants.JJTLITERAL);
        tokens.add(value);
        setType(typeOf(value));
    }

    ASTliteral(Object value, Node parent) {
        this(value);
        jjtSetParent(parent);
        // Borrows the parent's start token, so a synthesized literal reports the parent's source
        // position; a null parent is allowed.
        if (parent != null && parent.startToken != null) {
            setStartToken(parent.startToken);
        }
    }

    /**
     * Boxed values map to primitive types; for example, Double 2.0 gives double.class, so under +
     * ASToperator.make adds no cast. Anything else, including null, gives Object.
     */
    static Class typeOf(Object value) {
        if (value instanceof Double) {
            return double.class;
        }
        if (value instanceof Boolean) {
            return boolean.class;
        }
        if (value instanceof Integer) {
            return int.class;
        }
        if (value instanceof String) {
            return String.class;
        }
        return Object.class;
    }
}
