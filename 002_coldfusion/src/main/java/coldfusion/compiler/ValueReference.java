/*
 * Wraps a literal as a reference node so that a member call such as "a,b".listLen() can use it as
 * its stem; the node's type is Object and its position is that of the value.
 */
package coldfusion.compiler;

/**
 * A literal as the stem of a member call ("a,b".listLen()): it stands for the value of its only
 * child, so the call goes to the member functions of that value as a variable's would.
 */
final class ValueReference extends VariableReference {
    ValueReference(ExprNode value) {
        super(10007);
        setType(Object.class);
        setStartToken(value.getStartToken());
        addChild(value);
    }
}
