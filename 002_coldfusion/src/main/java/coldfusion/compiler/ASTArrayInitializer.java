/*
 * A parse-tree node for an array literal, typed as Object.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * An array literal [a, b, ...]; the elements are its children.
 */
public class ASTArrayInitializer extends ExprNode {
    ASTArrayInitializer(int id) {
        super(id);
        setType(Object.class);
    }

    public List getInitializers() {
        // Builds a new list of the child nodes in source order on every call, so changes to the
        // list leave the node untouched.
        List list = new ArrayList();
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            list.add(children[i]);
        }
        return list;
    }
}
