/*
 * Expression node grouping tag attributes, which it can copy into a map keyed by name.
 */
package coldfusion.compiler;

import java.util.Map;

/**
 * A list of name = value attributes (ASTtagAttribute children).
 */
public class ASTexprlist extends ExprNode {
    ASTexprlist(int id) {
        super(id);
    }

    /** Puts each attribute's value node under its name as written. */
    void populateMap(Map map) {
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            ASTtagAttribute attr = (ASTtagAttribute) children[i];
            // Every child must be an ASTtagAttribute for the cast; with a repeated name, the later
            // attribute's value replaces the earlier one, as Map.put does.
            map.put(attr.getName(), attr.getValueNode());
        }
    }
}
