/*
 * evaluate compiles the expression through ExprClassLoader.function and runs it on the page, with
 * null as the second argument. usePrecision rewrites a tree so that its arithmetic runs in
 * BigDecimal.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFPage;

import java.math.BigDecimal;

/**
 * PrecisionEvaluate: an expression whose arithmetic (+ - * / ^ and negation) is done in
 * BigDecimal.
 */
public class PrecisionEvalExprClassLoader extends ExprClassLoader {
    public static Object evaluate(String expr, CFPage page) throws ParseException {
        return function(expr, false, true).evaluate(page, null);
    }

    /** Retypes the arithmetic operators of the tree to BigDecimal. */
    static void usePrecision(Node n) {
        // Children come first, so nested operators are retyped before the node that uses them.
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            usePrecision(n.jjtGetChild(i));
        }
        switch (n.id) {
            case cfml40TreeConstants.JJTADD:
            case cfml40TreeConstants.JJTSUB:
            case cfml40TreeConstants.JJTMUL:
            case cfml40TreeConstants.JJTDIV:
            case cfml40TreeConstants.JJTPOW:
            case cfml40TreeConstants.JJTNEG:
                ((ExprNode) n).setType(BigDecimal.class);
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    Node child = n.jjtGetChild(i);
                    // the cast the parser put around an operand now casts to BigDecimal
                    if (child.id == cfml40TreeConstants.JJTCAST) {
                        ((ExprNode) child).setType(BigDecimal.class);
                    } else {
                        // Any other operand, including an operator already retyped, is wrapped in
                        // a new BigDecimal cast at the same index. For a + b * 2, the MUL is
                        // retyped and its operands cast; then the ADD wraps the MUL in a cast too.
                        ASToperator cast = ASToperator.cast((ExprNode) child, BigDecimal.class, child.startToken);
                        cast.jjtSetParent(n);
                        n.jjtAddChild(cast, i);
                    }
                }
                break;
            default:
                break;
        }
    }
}
