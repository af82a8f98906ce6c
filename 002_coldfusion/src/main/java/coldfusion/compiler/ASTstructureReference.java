/*
 * A dotted-access node whose key names are held as plain strings, with a static type of Object. It
 * visits itself and then its stem, and exposes each key as a literal expression through getIndex.
 */
package coldfusion.compiler;

public final
class ASTstructureReference extends VariableReference implements IndexedVariable {

    private         String[] keys;
    private boolean isSafePreHook = false;
    private boolean isSafePostHook = false;
    boolean isLHS=false;
    protected boolean addedInElvisOperator = false;

    ASTstructureReference(String[] keys) {
        super(STRUCT_REFERENCE);
        setType(Object.class); 
        this.keys = keys;
    }

    public boolean isAddedInElvisOperator() {
        return addedInElvisOperator;
    }

    public void setAddedInElvisOperator(boolean addedInElvisOperator) {
        this.addedInElvisOperator = addedInElvisOperator;
    }

    public boolean isSafePreHook() {
        return isSafePreHook;
    }

    public void setSafePreHook(boolean isSafePreHook) {
        this.isSafePreHook = isSafePreHook;
    }

    public boolean isSafePostHook() {
        return isSafePostHook;
    }

	public void setSafePostHook(boolean isSafePostHook) {
		this.isSafePostHook = isSafePostHook;
	}

    public String[] getStructureKeys() { 
        return keys;
    }


    public void accept(JJTreeVisitor cfml) throws ParseException {
        cfml.visit(this);
        // The visitor sees this node before its stem.
        getStem().accept(cfml);
    }

    public String validatableName() {
        return this.getStartToken().image;
    }


    // Interface: IndexedVariable
    public ExprNode getIndex(int i) {
        // Builds a new literal node on every call, parented to this node's parent; i outside the
        // bounds of keys throws ArrayIndexOutOfBoundsException.
        return ASTtoolkit.literal(jjtGetParent(), keys[i]);
    }
}
