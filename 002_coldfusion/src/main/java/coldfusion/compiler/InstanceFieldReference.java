package coldfusion.compiler;

/**
 * A field of the page object.
 */
class InstanceFieldReference extends ExprNode {
    final String name;

    InstanceFieldReference(String name, Class type) {
        super(10006);
        this.name = name;
        setType(type);
    }
}
