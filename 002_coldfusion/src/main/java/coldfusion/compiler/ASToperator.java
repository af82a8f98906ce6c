/*
 * Builds typed operator nodes. make picks the result type and the operand type from the operator
 * id, then adds each operand as a child, inserting a cast node only where needed. cast builds
 * those cast nodes and gives them the operator's start token.
 */
package coldfusion.compiler;

/**
 * An operator. make() gives it its result type and wraps each operand in a cast (id 226) to the
 * type the operator computes in, so the back end finds the operands already typed.
 */
public class ASToperator extends ExprNode implements cfml40TreeConstants {
    ASToperator(int id) {
        super(id);
    }

    static ASToperator make(int id, Token t, ExprNode[] operands) {
        ASToperator op = new ASToperator(id);
        op.setStartToken(t);
        Class operandType;
        switch (id) {
            case JJTADD: case JJTSUB: case JJTMUL: case JJTDIV: case JJTPOW: case JJTNEG:
                op.setType(double.class);
                operandType = double.class;
                break;
            // Modulus and integer division compute in int, so both operands become int and so does
            // the result.
            case JJTMOD: case JJTIDIV:
                op.setType(int.class);
                operandType = int.class;
                break;
            case JJTCONCAT:
                op.setType(String.class);
                operandType = String.class;
                break;
            case JJTEQV: case JJTIMP: case JJTXOR: case JJTNOT: case JJTAND: case JJTOR:
                op.setType(boolean.class);
                operandType = boolean.class;
                break;
            // Containment compares text, so the operands become strings while the result is
            // boolean.
            case JJTCONTAINS: case JJTNOTCONTAINS:
                op.setType(boolean.class);
                operandType = String.class;
                break;
            case JJTPREINCR: case JJTPREDECR: case JJTPOSTINCR: case JJTPOSTDECR:
                // the runtime does the increment on the variable two levels down
                op.setType(Object.class);
                operandType = Object.class;
                break;
            // Ternary and elvis leave their operands untouched and give Object.
            case JJTTERNARY: case JJTELVIS:
                op.setType(Object.class);
                operandType = null;
                break;
            default:
                // comparisons: the operands keep their types
                op.setType(boolean.class);
                operandType = null;
                break;
        }
        for (int i = 0; i < operands.length; i++) {
            ExprNode operand = operands[i];
            // An operand is cast only when its type differs from the operand type: in a + b, with
            // a typed double and b typed Object, only b is wrapped. Increment and decrement
            // operands are always wrapped in an Object cast, even when already Object, which
            // relies on their four ids being consecutive. A null operand type leaves every operand
            // uncast.
            if (operandType != null && (operandType != operand.getType() || id >= JJTPREINCR && id <= JJTPOSTDECR)) {
                operand = cast(operand, operandType, t);
            }
            op.addChild(operand);
        }
        return op;
    }

    /** A cast of e to type. */
    static ASToperator cast(ExprNode e, Class type, Token t) {
        ASToperator c = new ASToperator(JJTCAST);
        c.setStartToken(t);
        c.setType(type);
        c.addChild(e);
        return c;
    }
}
