/*
 * Recursive constant evaluator over the typed tree: each case evaluates its operand subtrees with
 * evaluateNode and combines them with the coldfusion.runtime.Cast conversions. Arithmetic gives
 * Double, MOD and IDIV give Integer, logic and containment give Boolean, and concatenation gives
 * String; _String converts the final value to a string. Any other node kind, such as a variable
 * reference or a call, throws CompilerInternalException.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;

/**
 * Works out the value of an expression made only of literals at translation time, for constant
 * folding and for attributes that must be constant. Anything else throws.
 */
public final class EvaluateEngine implements cfml40TreeConstants {
    private EvaluateEngine() {
    }

    public static String _String(ExprNode node) {
        return Cast._String(evaluateNode(node));
    }

    public static Object evaluateNode(ExprNode node) {
        switch (node.id) {
            case JJTLITERAL:
                Object value = ((ASTliteral) node).tokens.elementAt(0);
                // A literal may hold a node instead of a value, and that node is evaluated in
                // turn.
                return value instanceof ExprNode ? evaluateNode((ExprNode) value) : value;
            case JJTCAST:
                // The cast nodes inserted by ASToperator.make are applied here with the node's own
                // type as the target.
                return Cast._cast(evaluateNode(node.subexpr(0)), node.getType());
            case JJTADD:
                return Double.valueOf(d(node, 0) + d(node, 1));
            case JJTSUB:
                return Double.valueOf(d(node, 0) - d(node, 1));
            case JJTMUL:
                return Double.valueOf(d(node, 0) * d(node, 1));
            case JJTDIV:
                // A zero divisor throws ArithmeticException instead of folding to infinity;
                // d(node, 1) is evaluated twice.
                if (d(node, 1) == 0) {
                    throw new ArithmeticException("division by zero");
                }
                return Double.valueOf(d(node, 0) / d(node, 1));
            case JJTPOW:
                return Double.valueOf(Math.pow(d(node, 0), d(node, 1)));
            case JJTNEG:
                return Double.valueOf(-d(node, 0));
            case JJTMOD:
                // Both operands go through Cast._int and then Java's int % and /, so 7 MOD 3 is 1,
                // 7 \ 2 is 3, -7 MOD 3 is -1, and a zero divisor throws ArithmeticException.
                return Integer.valueOf(Cast._int(evaluateNode(node.subexpr(0))) % Cast._int(evaluateNode(node.subexpr(1))));
            case JJTIDIV:
                return Integer.valueOf(Cast._int(evaluateNode(node.subexpr(0))) / Cast._int(evaluateNode(node.subexpr(1))));
            case JJTCONCAT: {
                StringBuilder sb = new StringBuilder();
                // Concatenation joins all children, not just two.
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    sb.append(Cast._String(evaluateNode(node.subexpr(i))));
                }
                return sb.toString();
            }
            case JJTNOT:
                return Boolean.valueOf(!b(node, 0));
            case JJTAND:
                // AND and OR short-circuit, so the right side is neither evaluated nor able to
                // throw when the left side decides.
                return Boolean.valueOf(b(node, 0) && b(node, 1));
            case JJTOR:
                return Boolean.valueOf(b(node, 0) || b(node, 1));
            case JJTXOR:
                return Boolean.valueOf(b(node, 0) ^ b(node, 1));
            case JJTEQV:
                return Boolean.valueOf(b(node, 0) == b(node, 1));
            case JJTIMP:
                return Boolean.valueOf(!b(node, 0) || b(node, 1));
            case JJTCONTAINS:
            case JJTNOTCONTAINS: {
                // Case-insensitive substring test made by upper-casing both sides: 'Hello'
                // CONTAINS 'ELL' is true, and an empty right side is always found.
                boolean found = Cast._String(evaluateNode(node.subexpr(0))).toUpperCase()
                        .indexOf(Cast._String(evaluateNode(node.subexpr(1))).toUpperCase()) >= 0;
                return Boolean.valueOf(node.id == JJTCONTAINS ? found : !found);
            }
            default:
                throw new CompilerInternalException("not a constant: " + node);
        }
    }

    private static double d(ExprNode node, int i) {
        return Cast._double(evaluateNode(node.subexpr(i)));
    }

    private static boolean b(ExprNode node, int i) {
        return Cast._boolean(evaluateNode(node.subexpr(i)));
    }
}
