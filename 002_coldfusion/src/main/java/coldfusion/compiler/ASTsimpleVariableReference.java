/*
 * A parse-tree node for a bare variable name. The constructor upper-cases the token text into the
 * code-generation name and rejects it if it is not a valid simple identifier, while the original
 * spelling stays on the start token. referenceNeedsSymTabSupport and declareVariable both consult
 * the enclosing function definition and a static table of scope names to decide whether the name
 * goes through the symbol table or is declared as a page variable. Callers set the flags for Elvis
 * operands, safe pre-hooks and implicit variables, and translation reads them.
 */
package coldfusion.compiler;

import coldfusion.util.FastHashtable;

public final class ASTsimpleVariableReference extends VariableReference {
	private boolean isImplicitVariable = false;
	protected boolean addedInElvisOperator = false;
	// potentialBuiltinScopeNameList is a list of potential system scopes.
	private static String[] potentialBuiltinScopeNameList = new String[] { "SERVER", "APPLICATION", "SESSION", "REQUEST", "VARIABLES",
	"CGI", "HTTP", "FILE", "URL", "FORM", "COOKIE", "CLIENT", "FLASH", "CLI", "CFTHREAD" };
	/**
	 * Filled once by the static block from the list above; only the keys are looked up, and the
	 * stored value is never read here. Lookups use the upper-cased code-generation name, so a
	 * lower-case "form" in source matches after init.
	 */
	private static FastHashtable potentialBuiltinScopeNames = new FastHashtable();
	private String codegenVarName;

	private boolean isBuiltinScopeName(String name) {
		return potentialBuiltinScopeNames.containsKey(name);
	}

	public boolean isAddedInElvisOperator() {
		return addedInElvisOperator;
	}

	public void setAddedInElvisOperator(boolean addedInElvisOperator) {
		this.addedInElvisOperator = addedInElvisOperator;
	}
	private boolean isSafePreHook = false;
	static {
		int index = 0;

		for (index = 0; index < potentialBuiltinScopeNameList.length; index++) {
			potentialBuiltinScopeNames
			.put(potentialBuiltinScopeNameList[index], "junk");
		}
	}

	public boolean isSafePreHook() {
		return isSafePreHook;
	}

	public void setSafePreHook(boolean isSafePreHook) {
		this.isSafePreHook = isSafePreHook;
	}

	private ASTsimpleVariableReference(int id) {
		super(id);
		setType(Object.class);
	}

	ASTsimpleVariableReference(Token tok) {
		this(VARIABLE_REFERENCE);
		init(tok);
	}

	private void init(Token tok) {
		// Upper-casing comes before validation, so the identifier check sees the upper form; token
		// "myVar" gives code-generation name "MYVAR", while getVariableName still returns "myVar".
		this.codegenVarName = tok.image.toUpperCase();

		if (!CFMLParserBase.isValidSimpleIdentifier(codegenVarName)) {
			throw new InvalidIdentifierException(tok);
		}

		setStartToken(tok);
	}

	public String getVariableName() {
		return getStartToken().image;
	}

	public String getCodegenVariableName() {
		return codegenVarName;
	}

	public void accept(JJTreeVisitor cfml) throws ParseException {
		cfml.visit(this);
	}

	/**
	 * The checks run in this order. An Elvis operand gives true. Inside a function, a parameter
	 * gives true and a name the assembler already holds as a local gives false; any other name not
	 * declared local gives true. At page level, only names in the scope table give true, so "URL"
	 * yields true and "X" yields false.
	 */
	boolean referenceNeedsSymTabSupport(StmtAssembler assembler) {
		// the operand of the Elvis operator is read by name, through the safe forms
		if (addedInElvisOperator) {
			return true;
		}
		ASTfunctionDefinition def = getFunctionDef();
		if (def != null) {
			if (def.isParameter(codegenVarName)) {
				return true;
			} else if (assembler.findLocal(codegenVarName) != null) {
				return false;
			}
		}
		boolean retVal = false;
		if (def != null) {
			if (!def.isLocalReference(codegenVarName)) {
				retVal = true;
			}
		} else if(isBuiltinScopeName(codegenVarName)){

			retVal = true;
		}
		return retVal;
	}

	void declareVariable(String varName) {
		// Only page-level names outside the scope table are declared; inside a function nothing is
		// declared here.
		if (getFunctionDef() == null) {
			if (!isBuiltinScopeName(varName))
				getTranslationContext().declarePageVariable(varName, isImplicitVariable);
		}
	}

	public class InvalidIdentifierException extends ParseException {
		InvalidIdentifierException(Token t) {
			super(t);
		}
	}

	/**
	 * Gets the variabledef through which this var is being declared even when the SRV is grand child of the vardef.
	 */
	public ASTvariableDefinition getVariableDefinition() {
		// Walks up the ancestors, returning null at the tree root or at a function definition, so
		// a definition belonging to an enclosing function is never returned.
		Node node = jjtGetParent();
		while (node != null) {
			if (node instanceof ASTvariableDefinition) {
				return (ASTvariableDefinition) node;
			} else if (node instanceof ASTstart || node instanceof ASTfunctionDefinition) {
				return null;
			}
			node = node.jjtGetParent();
		}
		return null;
	}

	public boolean isImplicitVariable() {
		return isImplicitVariable;
	}

	public void setImplicitVariable(boolean isImplicitVariable) {
		this.isImplicitVariable = isImplicitVariable;
	}
	
}
