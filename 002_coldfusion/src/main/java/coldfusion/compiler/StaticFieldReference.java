/*
 * Holds a class name and a field name for the assembler; unlike LocalVariableReference, it is
 * given no parent.
 */
package coldfusion.compiler;

/**
 * A static field of a generated class, such as the metaData of a function class.
 */
class StaticFieldReference extends ExprNode {
    final String className;
    final String name;

    StaticFieldReference(String className, String name) {
        super(VariableReference.STATIC_REFERENCE);
        this.className = className;
        this.name = name;
    }
}
