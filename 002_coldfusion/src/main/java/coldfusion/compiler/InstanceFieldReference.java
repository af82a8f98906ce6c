/*
 * An expression node naming a page-object field, tagged as a field reference and carrying the
 * given type.
 */
package coldfusion.compiler;

/**
 * A field of the page object.
 */
class InstanceFieldReference extends ExprNode {
    final String name;

    InstanceFieldReference(String name, Class type) {
        super(VariableReference.FIELD_REFERENCE);
        this.name = name;
        setType(type);
    }
}
