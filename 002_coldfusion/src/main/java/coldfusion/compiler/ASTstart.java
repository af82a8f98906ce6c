/*
 * Root statement node; besides its children it carries the component attributes as a list and as a
 * map.
 */
package coldfusion.compiler;

import java.util.Map;

/**
 * The root of a template. For a component, attrList holds the cfcomponent attributes and attrMap
 * the same by name.
 */
public class ASTstart extends StatementNode {
    ASTexprlist attrList;
    /**
     * CASE_INSENSITIVE_ORDER makes lookups such as OUTPUT and output find the same entry.
     */
    Map attrMap = new java.util.TreeMap(String.CASE_INSENSITIVE_ORDER);

    ASTstart(int id) {
        super(id);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
