/*
 * Builds the parser's variable and call nodes from a token whose image may be a dotted path such
 * as a.b.c. The path is split into a root simple reference, an optional structure reference
 * holding the middle keys and, for calls, a runtime call named by the last segment. Each newer
 * node takes the place of the one before it in the tree and keeps that one as its stem, so the
 * returned node is the outermost. The stem is mirrored in the STEM named attribute, so tree walks
 * that replace attributes stay in step with the field.
 */
package coldfusion.compiler;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.server.ServiceFactory;

import java.util.StringTokenizer;

public abstract class VariableReference extends ExprNode {

	static final int ARRAY_REFERENCE = 10000;
	static final int RUNTIME_CALL = 10001;
	static final int VARIABLE_REFERENCE = 10002;
	static final int STRUCT_REFERENCE = 10003;
	static final int LOCAL_REFERENCE = 10004;
	static final int STATIC_REFERENCE = 10005;
	static final int FIELD_REFERENCE = 10006;

	/**
	 * Cleared once associateParent makes this reference the stem of a newer node.
	 */
	boolean isLeafReference = true;

	private VariableReference stem;

	protected VariableReference(int id) {
		super(id);
	}

	public VariableReference getStem() {
		return stem;
	}

	void setStem(VariableReference stem) {
		this.stem = stem;
		setNamedAttribute("STEM", stem);
	}

	static VariableReference createSimpleReference(Token t, VariableReference root, CFMLParserBase parser) {
		return resolveStructOperators(root, t, parser, false, false, false);
	}

	static VariableReference createSimpleReference(Token t, VariableReference root, CFMLParserBase parser, boolean isSafePreHook,
			boolean isSafePostHook) {
		return resolveStructOperators(root, t, parser, false, isSafePreHook, isSafePostHook);
	}

	static ASTarrayReference createArrayReference(Token t, ExprNode index, VariableReference root, CFMLParserBase parser) {
		return new ASTarrayReference(resolveStructOperators(root, t, parser, false, false, false), index, parser);
	}

	/**
	 * Wraps root as it is, with no path resolution.
	 */
	static ASTarrayReference createArrayReference(ExprNode index, VariableReference root, CFMLParserBase parser) {
		return new ASTarrayReference(root, index, parser);
	}

	// returns the most distant parent method call (parentheses)
	static VariableReference createMethodCall(Token t, ASTfuncparams param, VariableReference root, cfml40 parser) {
		return createMethodCall(t, param, root, parser, false, false);
	}

	static VariableReference createMethodCall(Token t, ASTfuncparams param, VariableReference root, cfml40 parser, boolean isSafePreHook,
			boolean isSafePostHook) {
		ASTruntimeCall result = (ASTruntimeCall) resolveStructOperators(root, t, parser, true, isSafePreHook, isSafePostHook);

		// The arguments attach to the outermost runtime call that resolveStructOperators returns.
		result.setArguments(param);
		return result;
	}

	/**
	 * A `new` expression becomes a call to "_createobject". The component name is either the given
	 * expression or a literal built from cfcNameToken's image.
	 */
	static VariableReference createMethodCall(ExprNode exp, Token cfcNameToken, ASTfuncparams param, cfml40 parser) {
		Token methodNameTok = Token.newToken(0);
		methodNameTok.image = "_createobject";
		ASTruntimeCall result = (ASTruntimeCall) resolveStructOperators(null, methodNameTok, parser, true, false, false);
		result.setArguments(param);
		result.setNew(true);
		if (exp != null) {
			// Only the expression form is also stored as a named attribute, so tree walks reach
			// it.
			result.setNamedAttribute("newCfcName", exp);
			result.setNewArgumentCfc(exp);
			exp.jjtSetParent(result);
			exp.setType(Object.class);
		} else {
			ASTliteral cfcName = new ASTliteral(cfcNameToken.image);
			cfcName.setType(Object.class);
			result.setNewArgumentCfc(cfcName);
		}

		return result;
	}

	private static VariableReference resolveStructOperators(VariableReference root, Token t, CFMLParserBase parser, boolean isMethodCall,
			boolean isSafePreHook, boolean isSafePostHook) {
		VariableReference result = null;
		String functionName = null;
		boolean hasNoDots = t.image.indexOf('.') == -1;
		boolean isSimpleReference = hasNoDots && root == null;

		// A trailing dot is rejected up front, because StringTokenizer would silently drop the
		// empty last segment.
		if (t.image.endsWith(".")) {
			throw new InvalidEndDotException(t);
		}

		if (hasNoDots && root == null) {
			// typical variable reference "name = x"
			ASTsimpleVariableReference resultTemp = new ASTsimpleVariableReference(t);
			if (isSafePreHook) {
				resultTemp.setSafePreHook(true);
			}
			result = resultTemp;
			if (isMethodCall) {
				functionName = t.image;
			}
		} else {
			// a dotted sequence of indentifiers and keywords
			StringTokenizer tokenizer = new StringTokenizer(t.image, ".");

			// When no root is given, the first segment becomes the root reference and is taken off
			// the tokenizer.
			if (root == null) {
				Token tPrime = Token.copyToken(t);
				tPrime.image = nextToken(tokenizer);
				root = new ASTsimpleVariableReference(tPrime);
			}

			// When a single segment is left, a safe post hook on the path also marks the struct or
			// call as a safe pre hook.
			if (tokenizer.countTokens() == 1 && isSafePostHook) {
				isSafePreHook = true;
			}

			// is n -1 because the last token is the function name
			int nStructKeys = isMethodCall ? tokenizer.countTokens() - 1 : tokenizer.countTokens();

			if (nStructKeys > 0) {
				String keys[] = new String[nStructKeys];
				for (int i = 0; i < nStructKeys; i++) {
					// The case setting is looked up for each key. It comes from the current
					// application's settings if an application is named and registered, and
					// otherwise from the runtime service. If that lookup throws, the key goes
					// through getStructKey.
					ApplicationScope appScope = null;
					if (FusionContext.getCurrent().getApplicationName() != null) {
						appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
					}

					if (appScope != null) {
						if (appScope.getApplicationSettings().getPreserveCaseForSerialize()) {
							keys[i] = nextToken(tokenizer);
						} else {
							keys[i] = getStructKey(parser, tokenizer);
						}
					} else {
						try {
							if (ServiceFactory.getRuntimeService().getPreserveCaseForSerialize()) {
								keys[i] = nextToken(tokenizer);
							} else {
								keys[i] = getStructKey(parser, tokenizer);
							}
						} catch (Exception e) {
							keys[i] = getStructKey(parser, tokenizer);
						}
					}

				}
				ASTstructureReference resultTemp = new ASTstructureReference(keys);
				if (!isMethodCall && isSafePreHook) {
					resultTemp.setSafePreHook(isSafePreHook);
				}
				if (isSafePostHook) {
					resultTemp.setSafePostHook(isSafePostHook);
				}
				result = resultTemp;
			}

			if (isMethodCall) {
				functionName = nextToken(tokenizer);
			}
		}

		// A struct reference built here takes the root as its stem. For a method call with no
		// keys, the runtime call takes the root below instead.
		if (root != null && result != null) {
			associateParent(root, result);
		}

		if ((!isMethodCall) && (result == null)) {
			throw new IllegalStateException("result == null");
		}

		if (isMethodCall) {
			// setSimpleReference is true only for an undotted name with no root, such as a plain
			// f().
			ASTruntimeCall resultPrime = new ASTruntimeCall(functionName, t);
			resultPrime.setSimpleReference(isSimpleReference);
			if (isSafePreHook) {
				resultPrime.setSafePreHook(true);
			}
			if (isSafePostHook && hasNoDots) {
				resultPrime.setSafePostHook(true);
			}
			if (root == null && isSafePreHook) {
				resultPrime.setSafePostHook(true);
			}
			if (result != null) {
				associateParent(result, resultPrime);
			} else {
				if (root == null)
				{
					// if it doesnt have a root, it must be a function.
					Token tPrime = Token.copyToken(t);
					tPrime.image = functionName;
					ASTsimpleVariableReference rootTemp = new ASTsimpleVariableReference(tPrime);
					rootTemp.setSafePreHook(isSafePreHook);
					root = rootTemp;
				}
				associateParent(root, resultPrime);
			}
			result = resultPrime;
		}

		// The setParser override passes the parser down the whole stem chain.
		result.setParser(parser);
		result.setStartToken(t);
		return result;
	}

	private static String getStructKey(CFMLParserBase parser, StringTokenizer tokenizer) {
		// Keys keep their case only inside cfclient code when compiler case sensitivity is on.
		// Otherwise they are upper-cased, so b becomes B.
		if (parser.isWithinCFClient() && CompilerUtil.caseSensitive) {
			return nextToken(tokenizer);
		} else {
			return (nextToken(tokenizer)).toUpperCase();
		}
	}

	@Override
	void setParser(CFMLParserBase p) {
		// Recurses through the stem chain so every node of a dotted path gets the same parser.
		if (stem != null) {
			stem.setParser(p);
		}
		super.setParser(p);
	}

	@Override
	public void setNamedAttribute(String key, Node value) {
		super.setNamedAttribute(key, value);
		// Keeps the stem field in step when the STEM attribute is replaced from outside, for
		// example when Treewalker stores a transformed attribute. A value that is not a reference
		// updates only the attribute.
		if ("STEM".equals(key)) {
			if (value instanceof VariableReference) {
				stem = (VariableReference) value;
			}
		}
	}

	private static void associateParent(VariableReference root, VariableReference leaf) {
		// The leaf takes the root's place under the root's old parent, and the root then hangs
		// below the leaf as its stem. The parent must be read before the root's own parent is
		// overwritten.
		leaf.jjtSetParent(root.jjtGetParent());
		leaf.setStem(root);
		root.jjtSetParent(leaf);

		root.isLeafReference = false;
	}

	private static String nextToken(StringTokenizer tokenizer) {
		// wraps a missing token in a dotted sequence as a parse exception
		try {
			return tokenizer.nextToken();
		} catch (Exception ex) {
			throw ParseException.wrap(ex, null);
		}
	}

	public static class InvalidEndDotException extends ParseException {

		InvalidEndDotException(Token t) {
			super(t);
		}
	}
}
