/*
 * Holds the argument expressions of a call as children, plus the call's name and its reflective
 * Method once resolution has set them. Until setMethod is called, both the call's type and every
 * argument's type read as Object; afterwards they come from the method's signature, so argument
 * casts depend on resolution running first.
 */
package coldfusion.compiler;

import java.lang.reflect.Method;

/**
 * The arguments of a call; once the call is resolved to a page method, also that method.
 */
public class ASTfuncparams extends ExprNode {
    private String functionName;
    private Method method;
    boolean isVaradic;

    ASTfuncparams(int id) {
        super(id);
    }

    public String getFunctionName() {
        return functionName;
    }

    void setFunctionName(String name) {
        functionName = name;
    }

    public Method getMethod() {
        return method;
    }

    void setMethod(Method m) {
        method = m;
    }

    void setVaradic(boolean varadic) {
        isVaradic = varadic;
    }

    public int getParamCount() {
        return jjtGetNumChildren();
    }

    /** The return type of the resolved method, Object before. */
    public Class getType() {
        return method == null ? Object.class : method.getReturnType();
    }

    /** The type the i-th argument is passed as. */
    Class getParamType(int i) {
        // i must be below the method's parameter count, or the array index throws.
        return method == null ? Object.class : method.getParameterTypes()[i];
    }

    /** The call these arguments belong to. */
    public ASTruntimeCall getFunction() {
        // Null when the parent is anything but an ASTruntimeCall.
        return parent instanceof ASTruntimeCall ? (ASTruntimeCall) parent : null;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
