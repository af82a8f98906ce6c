package coldfusion.compiler;

import coldfusion.runtime.CFPage;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Node for a call to a built-in function. It is resolved against methods of the page base class,
 * looked up by name and argument count.
 */
public final
class ASTruntimeCall extends VariableReference implements cfml40TreeConstants {

    public static final String PRECISIONEVALUATE   = "PrecisionEvaluate";
    public static final String EVALUATE             = "Evaluate";
   
    // varadic functions
    public static final String PRECISION_EVALUATE_VARADIC   = "precisionEvaluateVaradic";
    public static final String EVALUATE_VARADIC             = "evaluateVaradic";
        


    public static final String CREATEOBJECTINTERNAL = "_createobject";
    public static final String ISNULL     = "isNull";

    private boolean isSafePreHook = false;
    private boolean isSafePostHook = false;

    String[] parameterShadow;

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

    /**
     * Token carrying the function name; used for code generation,
     * validation and error reporting.
     */      

    Token nameToken;

    ASTfuncparams arguments;

    private boolean isSimpleReference = false;
    private boolean newOperator = false;

    private ExprNode newArgumentCfc;

    /**
     * Leaves arguments null, so setArguments must run before setMethod, isVaradic, getMethod or
     * accept.
     */
    ASTruntimeCall(String functionName, Token startToken) {
        super(RUNTIME_CALL);
        this.isLeafReference = false;
        /*
         * in this case we have no parameters
         */
        synthesizeFunctionName(startToken, functionName);
    }

    ASTruntimeCall(Node parent, String functionName, Node[] args) {
        super(RUNTIME_CALL);
        setSimpleReference(true);
        this.jjtSetParent(parent);
        synthesizeFunctionName(parent.getStartToken(), functionName);

        ASTfuncparams newArgs = new ASTfuncparams(JJTFUNCPARAMS);

        /*
         * walk through each of the arguments supplied to the constructor.
         */

        for (int i = args.length - 1; i >= 0; i--) {
            newArgs.jjtAddChild(args[i], i);
        }

        /*
         * now that we have the arguments and the synthesized function name
         * we can determine which method on the base class we want to call.
         */

        setArguments(newArgs);
        // Inside client script no Java method is resolved, so the arguments carry no method and
        // the type is not set.
        if (getClientScriptParent() != null) { 
            return;
        }

        setMethod();

    }
    
    /**
     * Creates a call bound directly to the given method.
     */
    ASTruntimeCall(Node parent, Method method, Node[] args) {
        super(RUNTIME_CALL);
        this.isSimpleReference = true;
        jjtSetParent(parent);

        synthesizeFunctionName(parent.getStartToken(), method.getName());
        ASTfuncparams newArgs = new ASTfuncparams(JJTFUNCPARAMS);
        for (int i = args.length - 1; i >= 0; i--) {
            newArgs.jjtAddChild(args[i], i);
        }
        setArguments(newArgs);
        arguments.setMethod(method);
        arguments.setVaradic(false);
        setType(arguments.getType());
    }


    /**
     * This method is used to create an artificial start token to be used for error reporting
     */

    private void synthesizeFunctionName(Token templateToken, String functionName) {
        /*
         * copy the template token and assign the artificial
         * name so that it appears as if a function
         * was getting called.
         */

        nameToken = Token.copyToken(templateToken);
        nameToken.image = functionName;
    }

    /**
     * Sets the argument list of this function call.
     */

    public void setArguments(ASTfuncparams args) {
        // Kept both as a named attribute and as a field. nameToken must already be set, because
        // its image is copied into the arguments.
        setNamedAttribute("arguments", args);
        this.arguments = args;
        arguments.setFunctionName(getNameToken().image);

    }

    /**
     * This is invoked after the argument list is known.  
     * However, I also need to make sure that you are a valid
     * function as well.
     */

    void setMethod() throws ParseException {
    	// Evaluate and PrecisionEvaluate with more than one argument map to a single String[]
    	// method, not to a per-count lookup.
    	if (isVaradic()) {
    		/*
    		 *  varadic function
    		 */
    		arguments.setMethod(getVaradicMethod());
    		arguments.setVaradic(true);    		
    	} else {
    		Method method = getMethod(getBaseClass());
        	arguments.setMethod(method);
        	arguments.setVaradic(false);
    	}
        // The type is read only after the method has been set on the arguments.
        setType(arguments.getType());
    }

    private Class getBaseClass() {
        try {
            return getTranslationContext().getBaseClass();
        } catch (RuntimeException ex) {
            // Any RuntimeException from the translation context falls back to CFPage.
            return CFPage.class;
        }
        
    }

    /**
     * Get the method that represents this function call. This method
     * will validate this function call by checking the name and
     * number of arguments.
     */

    Method getMethod(Class clazz) throws AbstractParseException {
        Token nameToken = getNameToken();
        
        int count = arguments.getParamCount();
        try {
            // A call through the new operator is always looked up with two arguments, whatever the
            // actual count.
            if (isNew()) 
            	return findMethod(clazz, nameToken.image, 2);
            else
            	return findMethod(clazz, nameToken.image, count);
        } catch (AbstractParseException mex) {
            // The error is positioned on the function name token.
            mex.setStartToken(nameToken);
            throw mex;
        }
    }

    public ASTfuncparams getParameters() {
        return arguments;
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
        cfml.visit(this);
        arguments.accept(cfml);
    }

    public String getFunctionName() {
        return nameToken.image;
    }

    /**
     * Looks up the key count+name first, e.g. count 2 and "foo" gives "2foo". A name-only entry
     * that is a Method means the name exists with another arity, so a mismatch is thrown. Anything
     * else means not found.
     */
    static Method findMethod(Class c, String name, int count)
            throws AbstractParseException {

        Map map = ExprNode.getMethodMap(c);

        Method method = (Method) (map.get(count + name));

        if (method != null)
            return method;

        Object obj = map.get(name);
        if (obj instanceof Method)
            method = (Method) obj;
        if (method == null)
            throw new MethodNotFoundException(count, name,c);
        else throw new MethodArgumentMismatchException(name, method
                .getParameterTypes().length, count);
    }

    public boolean isBuiltin() {
        if (hasSimpleReference()) {
            Map map = ExprNode.getMethodMap(getBaseClass());
            // Checks the name-only key, using the name exactly as held in the token.
            return (map.containsKey(getFunctionName()));
        }
        return false;
    }
    
   
    
    public boolean isVaradic() {
    	boolean result = false;
    	// A single-argument Evaluate stays on the normal fixed-arity path.
    	if (isRuntimeEvaluate() && arguments.getParamCount() > 1)
    		result = true;
    	return result;
    }
    
    public boolean isRuntimeEvaluate() {
    	boolean result = false;
        // Matched case-insensitively.
        if ((getFunctionName().equalsIgnoreCase(EVALUATE)) || getFunctionName().equalsIgnoreCase(PRECISIONEVALUATE))
        	result = true;;
        return result;
    }
    
    Method getVaradicMethod() {
    	Method result = null;
    	if (!isVaradic())
			throw new CompilerInternalException(getNameToken());
			// Only the if line is guarded by the check above. getDeclaredMethod sees methods
			// declared on the base class itself, not inherited ones.
			String fName = getFunctionName();
			if (fName.equalsIgnoreCase(EVALUATE)) {
				try {
					result = getBaseClass().getDeclaredMethod(EVALUATE_VARADIC, new Class[] {String[].class});
				} catch (Exception ex) {
					throw new CompilerInternalException(ex);
				}	
			} else if (fName.equalsIgnoreCase(PRECISIONEVALUATE)) {
				try {
					result = getBaseClass().getDeclaredMethod(PRECISION_EVALUATE_VARADIC, new Class[] {String[].class});
				} catch (Exception ex) {
					throw new CompilerInternalException(ex);
				}	
			}		
    	return result;
    }

    /*
     * the following method is used to retrieve the value
     * of the name token for the system function invocation.
     */

    Token getNameToken() {
        return nameToken;
    }

    /**
     * the following method is used to determine if this function
     * has a simple function identifier
     */

    public boolean hasSimpleReference() {
        return isSimpleReference;
    }

    /**
     * this method can turn on or off whether or not we have a simple function reference.
     */

    void setSimpleReference(boolean isSimpleReference) {
        this.isSimpleReference = isSimpleReference;
    }

    /**
     * this method returns a flag that determines whether or not this is a 
     * function call that is done via the new operator
     */

    public boolean isNew() {
        return newOperator;
    }

    /**
     * denotes whether or not this call is done via the new operator.
     */


    public void setNew(boolean newOperator) {
        this.newOperator = newOperator;
    }

    public ExprNode getNewArgumentCfc() {
        return newArgumentCfc;
    }

    
    public void setNewArgumentCfc(ExprNode newArgumentCfc) {
        this.newArgumentCfc = newArgumentCfc;
    }

}
