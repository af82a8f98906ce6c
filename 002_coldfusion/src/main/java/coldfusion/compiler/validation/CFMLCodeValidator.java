/*
 * Checks a parsed template against tag and built-in function rules while a tree visitor walks it.
 * A start node clears the per-page state, and each tag is checked for being unsupported and then
 * by its tag-library validator. Each runtime call is checked for being unsupported, for existing
 * and for its argument count. Each argument list is then checked value by value against the
 * signature of the call visited just before it. Problems go to a collector, which by default is
 * this object and throws the first one, so validation stops at the first error unless another
 * collector is passed in.
 */
package coldfusion.compiler.validation;

import coldfusion.compiler.ASTcffunction;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTtagAttribute;
import coldfusion.compiler.EvaluateEngine;
import coldfusion.compiler.ExprNode;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.TagsAsFunctions;
import coldfusion.runtime.Closure;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.CFMLTagValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CFMLCodeValidator extends JJTreeVisitor implements ValidationResultCollector {

	protected CFMLTagValidator _tagValidator;

	protected FunctionValidator _funcValidator;

	protected String _tagName;

	protected String _funcName;

	protected TagNode _tagNode;

	/**
	 * Tag names are compared upper-cased, and a tag in this set is reported and gets no further
	 * checks.
	 */
	protected static Set unsupportedTag;

	/**
	 * Function names are compared upper-cased, and a call in this set is reported but still goes
	 * through the remaining checks.
	 */
	protected static Set unsupportedFunc;

	public static final String ARGUMENTS = "attributecollection";
	public static final String CFMODULE = "CFMODULE";
	private static final Class closure_clazz = Closure.class;

	// Receives validation results; defaults to this validator, which throws them.
	private ValidationResultCollector _collector;

	static {
		unsupportedTag = new HashSet(8);
		unsupportedTag.add("CFAUTHENTICATE");
		unsupportedTag.add("CFIMPERSONATE");
		unsupportedTag.add("CFINTERNALDEBUG");
		unsupportedTag.add("CFNEWINTERNALADMINSECURITY");
		unsupportedTag.add("CFNEWINTERNALREGISTRY");
		unsupportedTag.add("CFADMIN_REGISTRY_SET");
		unsupportedTag.add("CFADMIN_REGISTRY_DELETE");

		unsupportedFunc = new HashSet(19);
		unsupportedFunc.add("CF_SETDATASOURCEUSERNAME");
		unsupportedFunc.add("CF_SETDATASOURCEPASSWORD");
		unsupportedFunc.add("CF_ISCOLDFUSIONDATASOURCE");
		unsupportedFunc.add("CF_GETDATASOURCEUSERNAME");
		unsupportedFunc.add("CFUSION_VERIFYMAIL");
		unsupportedFunc.add("CFUSION_GETODBCINI");
		unsupportedFunc.add("CFUSION_SETODBCINI");
		unsupportedFunc.add("CFUSION_GETODBCDSN");
		unsupportedFunc.add("CFUSION_SETTINGS_REFRESH");
		unsupportedFunc.add("CFUSION_DBCONNECTIONS_FLUSH");
	}

	public CFMLCodeValidator() {
		_collector = this;
	}

	public CFMLCodeValidator(ValidationResultCollector collector) {
		_collector = collector;
	}

	/* (non-Javadoc)
	 * @see coldfusion.compiler.JJTreeVisitor#visit(coldfusion.compiler.ASTstart)
	 */
	@Override
	public void visit(ASTstart root) {
		newPage();
		_collector.reset();
	}

	/* (non-Javadoc)
	 * @see coldfusion.compiler.JJTreeVisitor#visit(coldfusion.compiler.TagNode)
	 */
	@Override
	public void visit(TagNode tagNode) {
		if (newTag(tagNode)) {
			try {
				_tagValidator.validateTagContext(tagNode, _collector);

				// With an arguments attribute, and cfloop excepted, only the argument constraint
				// is checked and the per-attribute configuration and constraint checks are
				// skipped.
				if ((tagNode.containsArgumentsAttr()) && (!tagNode.getTagName().equalsIgnoreCase("cfloop"))) {
					_tagValidator.validateArgumentAttributeContraint(tagNode, _collector);
				} else {
					_tagValidator.validateAttrConfiguration(tagNode, _collector, false);

					_tagValidator.validateAttrConstraint(tagNode, _collector);
				}
			} catch (ParseException pex) {
				// The tag's start location is attached to the exception before it is rethrown.
				throw tagNode.setStartLocation(pex);
			}
		}
	}

	/* (non-Javadoc)
	 * @see coldfusion.compiler.JJTreeVisitor#visit(coldfusion.compiler.ASTruntimeCall)
	 */
	@Override
	public void visit(ASTruntimeCall func) {
		CFMLValidationException ex;
		String funcName = func.getFunctionName();
		if (unsupportedFunc.contains(funcName.toUpperCase())) {
			ex = new UnsupportedFeatureException("Function", funcName);
			ex.setLineNumbers(func);
			_collector.collectValidationResult(ex);
		}

		// ignore varadic and non-builtin functions.
		if (func.isVaradic() || !func.isBuiltin())
			return;

		// _funcName and _funcValidator are left for visit(ASTfuncparams) on this call's argument
		// list, so that list must be visited after this node. Variadic and non-builtin calls
		// return before this line and leave the previous values in place.
		_funcName = funcName;

		int argCount = func.getParameters().getParamCount();

		try {
			// Tags written as functions, and isNull, get no signature check here, and the argument
			// pass skips them as well.
			if (TagsAsFunctions.isTagAsFunction(funcName) || funcName.equalsIgnoreCase("isNull"))
				return;

			// Get function validator instance
			_funcValidator = FunctionValidator.create(funcName);

			// Check if the function exists
			_funcValidator.checkFuncExists();

			// Check if the number of the arguments matches the right
			// function signature.
			if (!func.isNew())
				_funcValidator.checkArgCount(argCount, func.isRuntimeEvaluate());

		} catch (CFMLValidationException ex2) {
			// Failures from the lookup or the count check carry this call's lines before they are
			// collected.
			ex2.setLineNumbers(func);
			_collector.collectValidationResult(ex2);
		}
	}

	/* (non-Javadoc)
	 * @see coldfusion.compiler.JJTreeVisitor#visit(coldfusion.compiler.ASTfuncparams)
	 */
	@Override
	public void visit(ASTfuncparams param) {
		ASTruntimeCall functionNode = param.getFunction();
		// Arguments of non-builtin, variadic or new calls are not checked.
		if (functionNode == null || !functionNode.isBuiltin() || functionNode.isVaradic() || functionNode.isNew())
			return;

		String value;
		ExprNode simple;
		int paramCount = param.getParamCount();
		String funcName = param.getFunctionName().toLowerCase();
		// These three builtins throw directly and bypass the collector, so they stop validation
		// even when the collector only gathers results.
		if (funcName.equals("throw") || funcName.equals("writedump") || funcName.equals("writelog"))
			throw new InBuiltFunctionInvalidParamterException(funcName);
		for (int i = 0; i < paramCount; i++) {
			// A named, tag-style argument also throws directly.
			if (param.jjtGetChild(i) instanceof ASTtagAttribute) {
				throw new FunctionInvalidParamterExceptionVaradic(funcName);
			}

			if (param.jjtGetChild(i) instanceof ASTcffunction) {
				try {
					// A closure literal is checked against the Closure type at its 1-based
					// position. For example, the second argument of a two-argument call becomes
					// checkArgument(2, 2, Closure).
					_funcValidator.checkArgument(paramCount, i + 1, closure_clazz);
				} catch (CFMLValidationException ex) {
					ex.setLineNumbers(param);
					_collector.collectValidationResult(ex);
				}
			} else {
				simple = (ExprNode) param.jjtGetChild(i);
				try {
					// Only arguments that evaluate to a string at compile time are checked.
					value = EvaluateEngine._String(simple);
				} catch (Exception ex) {
					// skip arguments that can't be evaluated at compile time
					continue;
				}

				try {
					// The value check runs only when the validator was set up for this same
					// function by the preceding call visit.
					if (funcName.equalsIgnoreCase(_funcName) && _funcValidator != null && !param.getFunctionName().equalsIgnoreCase("_invokeElvisUDF")
							&& !param.getFunction().isNew() && !TagsAsFunctions.isTagAsFunction(funcName) && !funcName.equalsIgnoreCase("isNull")) {
						_funcValidator.checkArgument(paramCount, i + 1, value);
					}

				} catch (CFMLValidationException ex) {
					ex.setLineNumbers(param);
					_collector.collectValidationResult(ex);
				}
			}

		}
	}

	/**
	 * Clears the state shared between the visit methods, so a new page does not see the previous
	 * page's tag or function.
	 */
	private void newPage() {
		_tagNode = null;
		_tagName = null;
		_funcValidator = null;
		_funcName = null;
	}

	/**
	 * Returns true only for a named, supported tag that has a tag-library validator. It then sets
	 * _tagValidator, _tagName and _tagNode for the checks in visit(TagNode).
	 */
	private boolean newTag(TagNode tagNode) {
		CFMLValidationException ex;
		String tagName = tagNode.getTagName();
		if (tagName == null) {
			return false;
		}

		if (unsupportedTag.contains(tagName.toUpperCase())) {
			ex = new UnsupportedFeatureException("Tag", tagName);
			ex.setLineNumbers(tagNode);
			_collector.collectValidationResult(ex);
			return false;
		}

		_tagValidator = CFMLTagLibrary.lookup(tagName);
		if (_tagValidator == null) {
			return false;
		}

		_tagName = tagName;
		_tagNode = tagNode;

		return true;
	}

	@Override
	public void collectValidationResult(CFMLValidationException ex) {
		// As the default collector, it fails fast by throwing the first result.
		throw ex;
	}

	@Override
	public void reset() {

	}

	@Override
	public Collection getValidationResult() {
		// Nothing is stored in this mode, so a fresh empty list is returned on each call.
		return new ArrayList();
	}

	public class InBuiltFunctionInvalidParamterException extends FunctionValidationException {
		public InBuiltFunctionInvalidParamterException(String function) {
			// functionName is stored upper-cased, so writedump becomes WRITEDUMP.
			functionName = function.toUpperCase();
		}
	}

}
