package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTArrayInitializer;
import coldfusion.compiler.ASTStructInitializer;
import coldfusion.compiler.ASTarrayReference;
import coldfusion.compiler.ASTcfargument;
import coldfusion.compiler.ASTcfscript;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTfunctionDefinition;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPageMethod;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.securityanalyzer.SecurityAnalyzerUtils;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Class that contains common methods for all security rules.
 */
public class RulesCommon {

	private static Map<String, Map<String, String>> VARIABLESTYPEMAP = new HashMap<String, Map<String, String>>();

	/**
	 * Check whether variable is vulnerable.
	 * 
	 * @param vtype variable type
	 * @return true/false
	 */
	public static boolean isVulnerableType(VariableType vtype) {

		if (!isScopeVulnerable(vtype)) {
			return false;
		}
		String type = (null == vtype) ? null : vtype.getType();
		return (null == type || "vulnerable".equals(type) || "variablenotfound".equals(type) || "cfparaminvalid".equals(type)
				|| "string".equals(type) || "function".equals(type) || isFunctionType(vtype));
	}

	/**
	 * Checks whether variable type is function
	 * 
	 * @param type variable type
	 * @return true/false
	 */
	/** Both "true" and "yes" count as true, ignoring case. */
	static boolean isTrue(String value) {
		return Boolean.valueOf(value) || "yes".equalsIgnoreCase(value);
	}

	public static boolean isFunctionType(VariableType type) {

		return (type != null && type.getType() != null
				&& (type.getType().equals("function") || type.getType().equals("functionwithvulnerableparam")));
	}

	/**
	 * Checks whether variable type is literal/constant
	 * 
	 * @param nodetype variable type
	 * @return true/false
	 */
	public static boolean isConstantType(VariableType nodetype) {

		return (nodetype != null && nodetype.getType() != null && nodetype.getType().equals("constant"));
	}

	/**
	 * Returns name of the function represented by the variable type.
	 * 
	 * @param nodetype variable type
	 * @return function name
	 */
	public static String getFunctionName(VariableType nodetype) {

		return nodetype.getValue();
	}

	/**
	 * Whether variable belongs to vulnerable scope.
	 * 
	 * @param nodetype variable type
	 * @return true/false
	 */
	public static boolean isScopeVulnerable(VariableType nodetype) {

		String[] scopes = new String[] {""};
		List<String> scopeslist = Arrays.asList(scopes);
		if (null != nodetype && null != nodetype.getType()) {
			if (!nodetype.getType().equals("vulnerable") && !nodetype.getType().equals("variablenotfound")) return true;
			String value = nodetype.getValue();
			if (value == null) {
				return true;
			}
			String split[] = value.split("\\.");
			if (scopeslist.contains(split[0].toLowerCase()) && split.length != 1) {
				return false;
			}
		} else {
			return true;
		}
		return true;

	}

	/**
	 * Check vulnerability in a particular xss context.
	 * 
	 * @param type variable type
	 * @param n node
	 * @return true/false
	 */
	public static boolean isVulnerableXssType(VariableType type, Node n) {

		String[] paramDependentInbuiltMethods = new String[] {"ucase", "lcase"};
		if (isFunctionType(type)) {
			String value = type.getValue().toLowerCase();
			if (SecurityAnalyzerConstants.XSSENCODEFUNCTIONS.contains(value)) {
				// Without a node there is no HTML context to compare against, so an encoding
				// function counts as not vulnerable.
				if (null == n) {
					return false;
				}
				return checkForCorrectEncodingFunction(n, value);
			} else if (Arrays.asList(paramDependentInbuiltMethods).contains(value)) {
				// ucase/lcase only pass their argument through, so they are vulnerable exactly
				// when an argument was.
				if (!type.getType().equalsIgnoreCase("functionwithvulnerableparam")) {
					return false;
				}
				return true;
			} else if (isInbuiltSafeMethod(value)) {
				return false;
			}
			return true;
		}
		return isVulnerableType(type);
	}

	/**
	 * Checks whether the encoding function does not fit the HTML context (style, script or attribute) in which
	 * the node appears.
	 * 
	 * @param n node
	 * @param value encoding function name
	 * @return true if the encoding function is wrong for the context
	 */
	private static boolean checkForCorrectEncodingFunction(Node n, String value) {

		/* Check whether n is inside an unclosed style block */
		boolean containsStartTag = false;
		boolean containsEndTag = false;
		// Only siblings that come before n are scanned. The flags record whether the tags occur at
		// all, not how many times, so "<style>…</style><style" still counts as closed and the CSS
		// check is skipped.
		for (Node child : n.jjtGetParent().getDirectChildren()) {
			if (n == child) {
				break;
			}
			if (child instanceof ASTpcdata) {
				String data = ((ASTpcdata) child).buffer.toString().toLowerCase().trim();
				if (data.contains("<style")) {
					containsStartTag = true;
				}
				if (data.contains("</style>")) {
					containsEndTag = true;
				}
			}
		}
		// Inside an open style block, any encoder other than encodeforcss is a mismatch. The style
		// check runs before the script and attribute checks, so the first mismatching context
		// decides the result.
		if (!(containsStartTag) || containsEndTag) {
		} else {
			if ("encodeforcss".equals(value)) {
			} else {
				return true;
			}
		}
		/* Check whether n is inside an unclosed script block */
		containsStartTag = false;
		containsEndTag = false;
		for (Node child : n.jjtGetParent().getDirectChildren()) {
			if (n == child) {
				break;
			}
			if (child instanceof ASTpcdata) {
				String data = ((ASTpcdata) child).buffer.toString().toLowerCase().trim();
				if (data.contains("<script")) {
					containsStartTag = true;
				}
				if (data.contains("</script>")) {
					containsEndTag = true;
				}
			}
		}
		if (!(containsStartTag) || containsEndTag) {
		} else {
			if ("encodeforjavascript".equals(value)) {
			} else {
				return true;
			}
		}
		/* Find the number of start and end HTML tags before n */
		int startTagCount = 0;
		int endTagCount = 0;
		boolean containsEqualTo = false;
		for (Node child : n.jjtGetParent().getDirectChildren()) {
			if (n == child) {
				break;
			}
			if (child instanceof ASTpcdata) {
				String data = ((ASTpcdata) child).buffer.toString().toLowerCase().trim();
				// An open tag is assumed when the preceding text holds more "<" than ">". For
				// example, `<a href="` gives 1 against 0 and ends with `="`, so only
				// encodeforhtmlattribute passes there.
				startTagCount = startTagCount + StringUtils.countMatches(data, "<");
				endTagCount = endTagCount + StringUtils.countMatches(data, ">");
				// The flag is set if any earlier chunk ends with "=", not only the one right
				// before n, and it is never reset.
				if (data.endsWith("=\"") || data.endsWith("='") || data.endsWith("=")) {
					containsEqualTo = true;
				}
			}
		}
		if (!(startTagCount > endTagCount) || !containsEqualTo) {
		} else {
			if ("encodeforhtmlattribute".equals(value)) {
			} else {
				return true;
			}
		}
		// Returning false means no context was detected, or the detected context matched the
		// encoder.
		return false;
	}

	/**
	 * Whether a CF function is safe to use
	 * 
	 * @param mName method name
	 * @return true/false
	 */
	public static boolean isInbuiltSafeMethod(String mName) {

		if (null == mName) {
			return false;
		}
		String[] safeMethods = new String[] {"createuuid"};
		if (mName.equalsIgnoreCase(SecurityAnalyzerConstants.CSRFVERIFYTOKEN) || mName.equalsIgnoreCase(SecurityAnalyzerConstants.CSRFMETHOD)) {
			return true;
		}
		@SuppressWarnings("unchecked")
		Map map = CFPageMethod.getMethodMap(mName);
		Method method = null;
		if (null != map) {
			// When several methods share the name, the last one the iteration yields is used.
			for (Object e : map.entrySet()) {
				method = (Method) ((Map.Entry) e).getValue();
			}
			if (null != method) {
				Class returntype = method.getReturnType();
				// Functions returning boolean, int or double count as safe, since their output can
				// only be a number or a boolean.
				if (Arrays.asList(safeMethods).contains(method.getName().toLowerCase()) || returntype.getName().equals("boolean")
						|| returntype.getName().equals("int") || returntype.getName().equals("double")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Add a variable to cache which contains its node information and variable type.
	 * 
	 * @param node node
	 * @param codgen variable name
	 * @param type variable type
	 */
	public static void addVariableType(Node node, String codgen, VariableType type) {

		String file = node.getPageFile().getAbsolutePath();
		Map<String, String> map = VARIABLESTYPEMAP.get(file);
		if (null == map) {
			map = new HashMap<String, String>();
		}
		// A later call for the same file and name overwrites the earlier type.
		map.put(codgen, type.getType());

		VARIABLESTYPEMAP.put(file, map);
	}

	/**
	 * Return variable type corresponding to the variable codegen.
	 * 
	 * @param node node containing variable
	 * @param codgen variable name
	 * @return variable type
	 */
	public static String getVariableReferenceTypeFromCache(Node node, String codgen) {

		String file = node.getPageFile().getAbsolutePath();
		Map<String, String> map = VARIABLESTYPEMAP.get(file);
		if (null == map) {
			return null;
		}
		return map.get(codgen);
	}

	/**
	 * Return variable type for the variable given by node and its parent.
	 * 
	 * @param token node
	 * @param parent parent node
	 * @return variable type
	 */
	public static VariableType getVariableReferenceTypeFromNode(Object token, Node parent) {

		if (token instanceof ASTevalcfoutput) {
			List<Node> childs = ((ASTevalcfoutput) token).getDirectChildren();
			if (childs.size() > 0) {
				token = childs.get(0);
			}
		}
		if (token instanceof ASTliteral) {
			List<Node> childs = ((ASTliteral) token).getDirectChildren();
			if (childs.size() > 0) {
				token = childs.get(0);
			} else {
				Vector tokens = ((ASTliteral) token).tokens;
				Object t = tokens.get(0);
				if (t instanceof String) {
					VariableType type = new VariableType();
					type.setType("constant");
					type.setValue((String) t);
					return type;
				}
			}
		}
		if (token instanceof ASTsimpleVariableReference) {
			ASTsimpleVariableReference atoken = (ASTsimpleVariableReference) token;
			String ocodgen = atoken.getCodegenVariableName();
			VariableType type = getVariableTypeFromAppcfcsOrCurrentfile(ocodgen, atoken, parent);
			return type;
		} else if (token instanceof ASTstructureReference) {
			ASTstructureReference atoken = (ASTstructureReference) token;
			String ocodgen = getVariablenameFromStruct(atoken);
			VariableType type = getVariableTypeFromAppcfcsOrCurrentfile(ocodgen, atoken, parent);
			return type;
		} else if (token instanceof ASTarrayReference) {
			ASTarrayReference atoken = (ASTarrayReference) token;
			String ocodgen = getVariablenameFromArray(atoken);
			VariableType type = getVariableTypeFromAppcfcsOrCurrentfile(ocodgen, atoken, parent);
			return type;
		} else if (token instanceof ASTruntimeCall) {
			return createFunctionType(token);
		}

		return null;
	}

	/**
	 * Return variable type for the variable given by node.
	 * 
	 * @param token node
	 * @return variable type
	 */
	public static VariableType getVariableReferenceTypeFromNode(Object token) {

		return getVariableReferenceTypeFromNode(token, null);
	}

	/**
	 * Return variable type for the variable given by node in the current file or, if not found there, in the
	 * Application.cfc/cfm files of its directories.
	 * 
	 * @param ocodgen variable codegen
	 * @param atoken node
	 * @param parent parent page node
	 * @return variable type
	 */
	public static VariableType getVariableTypeFromAppcfcsOrCurrentfile(String ocodgen, Node atoken, Node parent) {

		// The current page is searched first. Application.cfc/cfm files are consulted only when
		// nothing was found there.
		VariableType type = getVariableReferenceType(ocodgen, atoken, parent);
		if (type == null || type.getType() == null || type.getType().equals("variablenotfound")) {
			type = getVariableTypeFromApplicationcfcs(ocodgen, atoken.getPageFile().getAbsolutePath());
		}
		// A type that is still unresolved after both searches is reported as "variablenotfound",
		// which isVulnerableType treats as vulnerable.
		if (type.getType() == null) {
			type.setType("variablenotfound");
		}
		return type;

	}

	/**
	 * Return the variable name referenced by the node.
	 * 
	 * @param token node
	 * @return variable name, or null if the node is not a variable reference
	 */
	public static String getVariableReferenceNameFromNode(Object token) {

		if (token instanceof ASTevalcfoutput) {
			List<Node> childs = ((ASTevalcfoutput) token).getDirectChildren();
			if (childs.size() > 0) {
				token = childs.get(0);
			}
		}
		if (token instanceof ASTsimpleVariableReference) {
			ASTsimpleVariableReference atoken = (ASTsimpleVariableReference) token;
			return atoken.getCodegenVariableName();
		} else if (token instanceof ASTstructureReference) {
			ASTstructureReference atoken = (ASTstructureReference) token;
			return getVariablenameFromStruct(atoken);
		}
		return null;
	}

	/**
	 * Return the type of the variable, searching from the root of the page containing the node.
	 * 
	 * @param ocodgen variable name
	 * @param currentnode node using the variable
	 * @param parent node to start the search for the root from
	 * @return variable type
	 */
	public static VariableType getVariableReferenceType(String ocodgen, Node currentnode, Node parent) {

		if (null == parent) {
			// The search starts from the page root (ASTstart) or the topmost ancestor, so the
			// whole page is scanned up to the use.
			parent = currentnode.jjtGetParent();
		}
		if (null == parent) {
			parent = currentnode;
		}
		while (null != parent && !(parent instanceof ASTstart)) {
			Node node = parent.jjtGetParent();
			if (null == node) {
				break;
			}
			parent = parent.jjtGetParent();
		}
		return _getVariableReferenceType(parent, ocodgen, currentnode);
	}

	/**
	 * Return the type of the variable, searching from the root of the page containing the node.
	 * 
	 * @param ocodgen variable name
	 * @param currentnode node using the variable
	 * @return variable type
	 */
	public static VariableType getVariableReferenceType(String ocodgen, Node currentnode) {

		return getVariableReferenceType(ocodgen, currentnode, null);
	}

	/**
	 * Return the type of the variable used in the node.
	 * 
	 * @param parent node
	 * @param ocodgen variable name
	 * @param currentnode current node
	 * @return variable type
	 */
	public static VariableType _getVariableReferenceType(Node parent, String ocodgen, Node currentnode) {

		List<Node> childs = parent.getDirectChildren();
		ocodgen = ocodgen.toLowerCase();
		VariableType vtype = new VariableType();
		vtype.setValue(ocodgen);
		// Checks whether cfcatch
		if (ocodgen.contains(".")) {
			String scope = ocodgen.split("\\.")[0];
			if (scope.equalsIgnoreCase("cfcatch")) {
				vtype.setType("constant");
				return vtype;
			}
		}
		// Iterates through all the child nodes of the parent node.
		for (Node node : childs) {
			/* If node is a condition statement, continue */
			if (isConditionLogic(node)) {
				continue;
			}
			// Reaching the node that uses the variable means no earlier assignment was found. Only
			// definitions that precede the use in document order count.
			if (node == currentnode) {
				vtype.setType("variablenotfound");
				return vtype;
			} else if (node instanceof ASTcftag) {
				ASTcftag cftag = (ASTcftag) node;
				// Checks whether node is of type cfinclude
				if ("cfinclude".equalsIgnoreCase(cftag.getTagName())) {
					ASTstart root = null;
					root = getIncludedFileRoot(cftag);
					if (null != root) {
						VariableType type = RulesCommon.getVariableReferenceType(ocodgen, root);
						if (null != type.getType()) {
							return type;
						}
					}

				}
				// Checks whether node is of type cfparam
				else if ("cfparam".equalsIgnoreCase(cftag.getTagName())) {
					Node varnode = cftag.getNamedAttribute("name");
					Node typenode = cftag.getNamedAttribute("type");
					VariableType type = getTypeFromCfparamTypeTags(varnode, typenode, ocodgen);
					if (null != type.getType()) {
						return type;
					}
				} else if ("admin:l10n".equalsIgnoreCase(cftag.getTagName())) {
					Node varnode = cftag.getNamedAttribute("var");
					if (varnode instanceof ASTliteral) {
						Vector tokens = ((ASTliteral) varnode).tokens;
						for (int i = 0; i < tokens.size(); i++) {
							Object t = tokens.get(i);
							if (t instanceof String) {
								if (((String) t).equalsIgnoreCase(ocodgen)) {
									vtype.setType("admin:l10n");
									return vtype;
								}

							}
						}
					}
				}
				// Checks whether node is of type savecontent
				else if ("cfsavecontent".equalsIgnoreCase(cftag.getTagName())) {
					Node varnode = cftag.getNamedAttribute("variable");
					Object variableo = ((ASTliteral) varnode).tokens.get(0);
					if (variableo instanceof String) {
						String variable = (String) variableo;
						if (ocodgen.equalsIgnoreCase(variable)) {
							VariableType type = new VariableType();
							type.setType("constant");
							// Saved content counts as constant unless a nested tag's first child
							// resolves to "vulnerable".
							for (Node n : cftag.getAllChildren()) {
								if (n instanceof ASTcftag) {
									VariableType ntype = getVariableReferenceTypeFromNode(n.getAllChildren().get(0));
									if (ntype != null && ntype.getType() != null && ntype.getType().equals("vulnerable")) {
										return ntype;
									}
								}
							}
							return type;
						}
					}

				}
			}
			// Checks whether node is of type cfargument
			else if (node instanceof ASTcfargument) {
				// A cfargument only counts when it belongs to the same function as the node being
				// resolved.
				ASTcfargument cftag = (ASTcfargument) node;
				String currentnodefunc = getFunctionnameOfArgument(cftag);
				String orignodefunc = getFunctionnameOfArgument(currentnode);
				if (currentnodefunc != null && orignodefunc != null && currentnodefunc.equalsIgnoreCase(orignodefunc)) {
					Node varnode = cftag.getNamedAttribute("name");
					Node typenode = cftag.getNamedAttribute("type");
					VariableType type = getTypeFromCfparamTypeTags(varnode, typenode, ocodgen);
					if (null != type.getType()) {
						return type;
					}
				}
			}
			// Checks whether node is cfscriptstatement
			else if (node instanceof ASTcfscriptStatement) {
				VariableType type = getVariableReferenceTypeFromCfscriptstatement(node, ocodgen, node);
				if (null != type && type.getType() != null) {
					return type;
				}
			}
			// Checks whether node is cfscript
			if (node instanceof ASTcfscript) {
				Node key = null;
				Node value = null;
				for (Node inode : node.getDirectChildren()) {
					if (inode instanceof ASTcfscriptStatement) {
						key = ((ASTcfscriptStatement) inode).getNamedAttribute("LVAL");
						value = ((ASTcfscriptStatement) inode).getNamedAttribute("RVAL");
					}
					// No assignment: check the statement's expression
					if (null == key) {
						Node expr = (inode instanceof ASTcfscriptStatement) ? ((ASTcfscriptStatement) inode).getNamedAttribute("EXPR") : null;
						if (expr instanceof ASTruntimeCall) {
							ASTruntimeCall runtime = (ASTruntimeCall) expr;
							String funcname = runtime.getFunctionName();
							// Checks whether setVariable function is used.
							if ("setvariable".equalsIgnoreCase(funcname)) {
								List<Node> args = runtime.getParameters().getDirectChildren();
								Node varnode = args.get(0);
								if (varnode instanceof ASTliteral) {
									String varvalue = getAstliteralValue((ASTliteral) varnode);
									if (null != varvalue) {
										if (varvalue.equalsIgnoreCase(ocodgen)) {
											Node valuenode = args.get(1);
											VariableType type = getType(valuenode, ocodgen, expr);
											if (null != type && type.getType() != null) {
												return type;
											}
										}
									}
								}
							}
							VariableType type = getVariableReferenceTypeFromCfscriptstatement(node, ocodgen, node);
							if (null != type && type.getType() != null) {
								return type;
							}
						}
						continue;
					}
					VariableType type = getVariableReferenceTypeFromCfscriptstatement(inode, ocodgen, node);
					if (null != type && type.getType() != null) {
						return type;
					}
				}

			} else {
				boolean isOtherfunction = false;
				// Bodies of other user functions are skipped, so their local assignments don't
				// leak into this lookup.
				if (node instanceof ASTfunctionDefinition) {
					isOtherfunction = true;
					String currentfuncname = ((ASTfunctionDefinition) node).getUserName();
					String orignodefunc = getFunctionnameOfArgument(currentnode);
					if (currentfuncname != null && orignodefunc != null && currentfuncname.equalsIgnoreCase(orignodefunc)) {
						isOtherfunction = false;
					}
				}
				if (!isOtherfunction) {
					VariableType type = _getVariableReferenceType(node, ocodgen, currentnode);
					if (null != type && type.getType() != null) {
						return type;
					}
				}
			}
		}
		// A type of null here tells callers to keep searching elsewhere. It does not mean
		// "vulnerable".
		return vtype;
	}

	/**
	 * Return variable type of a variable used inside cfscriptstatement.
	 * 
	 * @param inode current node
	 * @param ocodgen variable name
	 * @param node current node
	 * @return variable type
	 */
	@SuppressWarnings("unchecked")
	private static VariableType getVariableReferenceTypeFromCfscriptstatement(Node inode, String ocodgen, Node node) {

		Node key = null;
		Node value = null;
		if (inode instanceof ASTcfscriptStatement) {
			key = ((ASTcfscriptStatement) inode).getNamedAttribute("LVAL");
			value = ((ASTcfscriptStatement) inode).getNamedAttribute("RVAL");
		}
		if (key instanceof ASTsimpleVariableReference || key instanceof ASTstructureReference || key instanceof ASTarrayReference) {
			String codgen = "";
			if (key instanceof ASTsimpleVariableReference) {
				codgen = ((ASTsimpleVariableReference) key).getCodegenVariableName();
			} else if (key instanceof ASTarrayReference) {
				ASTarrayReference s = (ASTarrayReference) key;
				codgen = getVariablenameFromArray(s);
			} else {
				ASTstructureReference s = (ASTstructureReference) key;
				codgen = getVariablenameFromStruct(s);
			}
			if (value instanceof ASTArrayInitializer) {
				List intlzrs = ((ASTArrayInitializer) value).getInitializers();

				// Elements of an array literal are looked up by 1-based CFML position. For
				// example, "arr.2" reads initializer index 1. A non-numeric or out-of-range
				// position is swallowed, and the general matching below is used instead.
				if (ocodgen.contains(".")) {
					String s0 = ocodgen.split("\\.")[0];
					if (s0.equalsIgnoreCase(codgen)) {
						String s = ocodgen.split("\\.")[1];
						int idx = 0;
						try {
							idx = Integer.parseInt(s);
							Object innernode = intlzrs.get(idx - 1);
							return getVariableReferenceTypeFromNode(innernode, value);
						}

						catch (Exception e) {
						}
					}
				}
			}
			String dotOcodgen = "";
			String afterdotOcodgen = "";
			// Checks whether variable is used in a struct
			if (ocodgen.contains(".")) {
				dotOcodgen = ocodgen.substring(0, ocodgen.lastIndexOf("."));
				afterdotOcodgen = ocodgen.substring(ocodgen.lastIndexOf(".") + 1, ocodgen.length());
			}
			// "s.key" also matches an assignment to "s" when the value is a struct literal. The
			// part after the last dot then selects the entry.
			if (ocodgen.equalsIgnoreCase(codgen) || (dotOcodgen.equalsIgnoreCase(codgen) && value instanceof ASTStructInitializer)) {
				if (value instanceof ASTliteral) {
					Vector tokens = ((ASTliteral) value).tokens;
					VariableType type = null;
					for (int i = 0; i < tokens.size(); i++) {
						Object t = tokens.get(i);
						// A literal with several tokens is a concatenation or interpolation. A
						// single token is cached and returned at once. Otherwise the first
						// XSS-vulnerable token is returned, unless the unbroken run of constants
						// just before it contains "cfqueryparam".
						type = getType(t, codgen, node);
						if (null != type && tokens.size() == 1) {
							RulesCommon.addVariableType(node, codgen, type);
							return type;
						} else {
							boolean hasCfqueryparam = false;
							if (null != type && RulesCommon.isVulnerableXssType(type, null)) {
								if (i > 0) {
									for (int j = i - 1; j >= 0; j--) {
										VariableType previousToken = RulesCommon.getType(tokens.get(j), codgen, node);
										if (RulesCommon.isConstantType(previousToken)) {
											String pvalue = previousToken.getValue();
											if (pvalue.toLowerCase().contains("cfqueryparam")) {
												hasCfqueryparam = true;
												break;
											}
										} else {
											break;
										}
									}
								}
								if (!hasCfqueryparam) {
									return type;
								}
							}
						}
					}
					// If no token was vulnerable, this is the type of the last token.
					return type;
				} else if (value instanceof ASTruntimeCall) {
					return createFunctionType(value, codgen);
				} else if (value instanceof ASTStructInitializer) {
					Map struct = ((ASTStructInitializer) value).getInitializers();
					Set entries = struct.entrySet();
					Iterator entryIter = entries.iterator();
					while (entryIter.hasNext()) {
						Map.Entry thisEntry = (Map.Entry) entryIter.next();
						Object k = thisEntry.getKey();
						if (k instanceof Token) {
							String v = ((Token) k).toString();
							if (v.equalsIgnoreCase(afterdotOcodgen)) {
								Node structNode = (Node) thisEntry.getValue();
								VariableType type = null;
								if (structNode instanceof ASTliteral) {
									Vector tokens = ((ASTliteral) structNode).tokens;
									Object n = tokens.get(0);
									type = getType(n, codgen, node);
								} else {
									type = getType(structNode, codgen, node);
								}
								return type;
							}
						}
					}
				} else {
					return getType(value, codgen, inode);
				}

			} else if (ocodgen.startsWith(codgen.toLowerCase()) && ocodgen.toLowerCase().startsWith("cookie.")) {
				try {
					if (ocodgen.charAt(codgen.length()) == '.') {
						String newvar = ((ASTsimpleVariableReference) value).getStartToken() + "."
								+ ocodgen.substring(codgen.length() + 1, ocodgen.length());

						return getVariableReferenceType(newvar, inode, node);
					} else {
						return null;
					}
				} catch (Throwable t) {
					t.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Whether node is a condition node
	 * 
	 * @param node node
	 * @return true/false
	 */
	private static boolean isConditionLogic(Node node) {

		if (node.getStartToken() != null) {
			String nodestr = node.getStartToken().toString();
			if (SecurityAnalyzerConstants.LOGIC_NODES.contains(nodestr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return value for ASTLiteral node.
	 * 
	 * @param node literal node
	 * @return the single string value, or null if there is none
	 */
	private static String getAstliteralValue(ASTliteral node) {

		Vector tokens = node.tokens;
		// Only a literal with exactly one string token yields a value.
		if (tokens.size() > 1) {
			return null;
		}
		for (int i = 0; i < tokens.size(); i++) {
			Object t = tokens.get(i);
			if (t instanceof String) {
				return (String) t;
			}
		}
		return null;
	}

	/**
	 * Return ASTstart root node corresponding to the included file
	 * 
	 * @param cftag cfinclude tag
	 * @return root node, or null if the file could not be translated
	 */
	private static ASTstart getIncludedFileRoot(ASTcftag cftag) {

		Node importnode = cftag.getNamedAttribute("template");
		String importpath = "";
		// Gets path for including cfc/cfm
		if (importnode instanceof ASTliteral) {
			Vector tokens = ((ASTliteral) importnode).tokens;
			// A template built from several tokens (a dynamic path) is not followed, and null is
			// returned.
			if (tokens.size() > 1) {
				return null;
			}
			for (int i = 0; i < tokens.size(); i++) {
				Object t = tokens.get(i);
				if (t instanceof String) {
					importpath = (String) t;
				}
			}
		}
		/* Translate included file to ASTNode */
		FusionContext current = FusionContext.getCurrent();
		importpath = FusionContext.getCurrent().getPagePath() + "/../" + importpath;
		FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(new File(FusionContext.getCurrent().getPagePath() + "/../"
				+ importpath).getAbsolutePath()));
		ASTstart root = null;
		try {
			root = new NeoTranslator(FusionContext.getCurrent().application).translateToASTNode(new File(importpath).getAbsolutePath());
		} catch (IOException e) {
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		FusionContext.setCurrent(current);
		return root;
	}

	/**
	 * Return function name of the argument.
	 * 
	 * @param cftag node
	 * @return function name
	 */
	private static String getFunctionnameOfArgument(Node cftag) {

		if (null == cftag) {
			return null;
		}
		Node functionnode = cftag.jjtGetParent();
		String funcname = null;
		// The loop steps up before it tests, so the immediate parent itself is never taken as the
		// function. Outside any function the result is null.
		while (functionnode != null && !(functionnode instanceof ASTstart)) {
			functionnode = functionnode.jjtGetParent();
			if (functionnode instanceof ASTfunctionDefinition) {
				funcname = ((ASTfunctionDefinition) functionnode).getUserName();
				break;
			}
		}
		return funcname;
	}

	/**
	 * Return variable type of a cfparam/cfargument tag.
	 * 
	 * @param varnode variable name
	 * @param typenode node representing type
	 * @param ocodgen variable name
	 * @return variable type
	 */
	private static VariableType getTypeFromCfparamTypeTags(Node varnode, Node typenode, String ocodgen) {

		VariableType vtype = new VariableType();
		if (varnode instanceof ASTliteral) {
			Vector tokens = ((ASTliteral) varnode).tokens;
			for (int i = 0; i < tokens.size(); i++) {
				Object t = tokens.get(i);
				if (t instanceof String) {
					String var = (String) t;
					if (var.equalsIgnoreCase(ocodgen)) {
						vtype.setValue(ocodgen);
						// A cfparam/cfargument without a type, or with a type not in
						// PARAM_TYPES_ALLOWED, is marked "cfparaminvalid". The allowed type is
						// stored in lowercase.
						if (typenode == null) {
							vtype.setType("cfparaminvalid");
							return vtype;
						} else {
							Object type = (((ASTliteral) typenode).tokens.get(0));
							if (type instanceof String) {
								String typestr = (String) type;
								if (Arrays.asList(SecurityAnalyzerConstants.PARAM_TYPES_ALLOWED).contains(typestr.toLowerCase())) {
									vtype.setType(typestr.toLowerCase());
								} else {
									vtype.setType("cfparaminvalid");
								}
								return vtype;
							}
						}
					}
				}
			}
		}
		// A name mismatch leaves the type null, so the caller continues searching.
		return vtype;
	}

	/**
	 * Return variable type for the object containing variable.
	 * 
	 * @param t The object containing variable
	 * @param codgen variable name
	 * @param node current node
	 * @return Return variable type
	 */
	private static VariableType getType(Object t, String codgen, Node node) {

		VariableType type = new VariableType();
		type.setValue(codgen);

		if (t instanceof ASTsimpleVariableReference) {
			String iocodgen = ((ASTsimpleVariableReference) t).getCodegenVariableName();
			type = getVariableReferenceType(iocodgen, node);
		} else if (t instanceof ASTstructureReference) {
			ASTstructureReference s = (ASTstructureReference) t;
			String iocodgen = getVariablenameFromStruct(s);
			type = getVariableReferenceType(iocodgen, node);

		} else if (t instanceof ASTarrayReference) {
			ASTarrayReference s = (ASTarrayReference) t;
			String iocodgen = getVariablenameFromArray(s);
			type = getVariableReferenceType(iocodgen, node);
		} else if (t instanceof String) {
			type.setType("constant");
			type.setValue((String) t);
		} else if (t instanceof ASTruntimeCall) {
			type = createFunctionType(t);
		} else if (t instanceof ASTliteral) {
			Vector tokens = ((ASTliteral) t).tokens;
			// Only the first token of a nested literal is examined.
			for (int i = 0; i < tokens.size(); i++) {
				Object token = tokens.get(i);
				type = getType(token, codgen, node);
				break;
			}
		} else {
			// Any value form not handled above is treated as vulnerable.
			type.setType("vulnerable");
		}
		return type;
	}

	/**
	 * Return function type for the object containing function
	 * 
	 * @param t The object containing function
	 * @param var variable name whose use as a parameter is ignored
	 * @return function type
	 */
	private static VariableType createFunctionType(Object t, String var) {

		VariableType type = new VariableType();
		type.setType("function");
		ASTruntimeCall func = (ASTruntimeCall) t;
		ASTfuncparams funcparams = func.getParameters();
		// Arguments that refer to the assigned variable itself are skipped. For example, `x =
		// ucase(x)` is judged only by its other arguments.
		for (Node param : funcparams.getDirectChildren()) {
			if (var.equalsIgnoreCase(RulesCommon.getVariableReferenceNameFromNode(param))) {
				continue;
			}
			VariableType argtype = RulesCommon.getVariableReferenceTypeFromNode(param);
			if (RulesCommon.isVulnerableType(argtype)) {
				type.setType("functionwithvulnerableparam");
				break;
			}
		}
		// The value carries the function name, which isVulnerableXssType checks against the
		// encoder and safe-method lists.
		type.setValue(func.getFunctionName());
		return type;

	}

	/**
	 * Return function type for the object containing function
	 * 
	 * @param t The object containing function
	 * @return function type
	 */
	private static VariableType createFunctionType(Object t) {

		return createFunctionType(t, "");
	}

	/**
	 * Returns variable name from the ast structure reference node.
	 * 
	 * @param s structure reference node for which variable name is needed
	 * @return variable name
	 */
	private static String getVariablenameFromStruct(ASTstructureReference s) {

		Node stem = (s).getNamedAttribute("STEM");
		String codgen = ((ASTsimpleVariableReference) stem).getCodegenVariableName();
		for (String key : s.getStructureKeys()) {
			// The dotted name is built so it can be compared with codegen names. For example,
			// form.a.b becomes "form.a.b".
			codgen = codgen + "." + key;
		}
		return codgen;
	}

	/**
	 * Returns variable name from the ast array reference node.
	 * 
	 * @param s array reference node for which variable name is needed
	 * @return variable name
	 */
	private static String getVariablenameFromArray(ASTarrayReference s) {

		Node stem = (s).getNamedAttribute("STEM");
		String codgen = ((ASTsimpleVariableReference) stem).getCodegenVariableName();
		Node index = (s).getNamedAttribute("INDEX0");
		String indexstr = "";
		if (index instanceof ASTliteral) {
			Vector tokens = ((ASTliteral) index).tokens;
			for (int i = 0; i < tokens.size(); i++) {
				Object t = tokens.get(i);
				if (t instanceof String) {
					indexstr = (String) t;
				}
			}
		}
		// arr[2] becomes "arr.2", which matches the array-initializer lookup. A non-literal index
		// gives "arr." with a trailing dot.
		codgen = codgen + "." + indexstr;
		return codgen;
	}

	/**
	 * Clears the variable type cache.
	 */
	public static void resetVariables() {

		VARIABLESTYPEMAP.clear();
	}

	/**
	 * Checks boolean type attributes of CF tags (particularly cookie tag)
	 * 
	 * @param key Security rule key
	 * @param node node
	 * @param validator validator
	 * @param attribute attribute name
	 * @param vulnerabilityType vulnerability level
	 */
	public static void checkBooleanAttribute(String key, TagNode node, CFMLSecurityAnalyzerValidator validator, String attribute,
			String vulnerabilityType) {

		Node httponlyattr = node.getNamedAttribute(attribute);
		if (null == httponlyattr) {
			validator.collectValidationResult(key, attribute + " " + RB.getString(RulesCommon.class, "AttribNotGiven"), null,
					vulnerabilityType, node);
			validator.collectInvalidValidationResult(key, false, node);
		} else {
			Vector tokens = ((ASTliteral) httponlyattr).tokens;
			String var = null;
			for (int i = 0; i < tokens.size(); i++) {
				Object t = tokens.get(i);
				VariableType nodetype = null;
				if (t instanceof ASTsimpleVariableReference || t instanceof ASTstructureReference) {
					nodetype = RulesCommon.getVariableReferenceTypeFromNode(t);
					// A variable reference is accepted only if it resolves to a constant. Its
					// literal value is then checked as the boolean.
					if (nodetype.getType().equals("constant")) {
						var = nodetype.getValue();
					} else {
						validator.collectValidationResult(key, attribute + " " + RB.getString(RulesCommon.class, "ValueNotPresent"),
								nodetype, vulnerabilityType, httponlyattr);
						validator.collectInvalidValidationResult(key, false, httponlyattr);
					}
				}
				if (t instanceof String) {
					var = (String) t;
				}

				if (null != var) {
					if (!isTrue(var)) {
						validator.collectValidationResult(key, attribute + " " + RB.getString(RulesCommon.class, "AttribFalse"),
								nodetype, vulnerabilityType, httponlyattr);
						validator.collectInvalidValidationResult(key, false, httponlyattr);
					} else {
						validator.collectInvalidValidationResult(key, true, httponlyattr);
					}
				}

			}
		}
	}

	/**
	 * Parsed Application roots and their resolved variables are cached by absolute path for the
	 * life of the class. resetVariables does not clear these caches.
	 */
	static Map<String, Node> ApplicationcfcsNodeMap = new HashMap<String, Node>();
	static Map<String, Map<String, VariableType>> ApplicationcfcsVariableMap = new HashMap<String, Map<String, VariableType>>();

	/**
	 * Returns variable tpe for variable in application.cfc/cfm
	 * 
	 * @param variablename variable
	 * @param path context path
	 * @return variable type
	 */
	private static VariableType getVariableTypeFromApplicationcfcs(String variablename, String path) {

		// Application.cfc takes precedence over Application.cfm in the same directory.
		File filepath = new File(path + File.separator + "Application.cfc");
		if (!filepath.exists()) {
			filepath = new File(path + File.separator + "Application.cfm");
		}
		VariableType type = new VariableType();
		type.setValue(variablename);
		boolean found = false;
		Map<String, VariableType> map = ApplicationcfcsVariableMap.get(filepath.getAbsolutePath());
		if (null == map) {
			map = new HashMap<String, VariableType>();
			ApplicationcfcsVariableMap.put(filepath.getAbsolutePath(), map);
		}
		// Callers pass a file path, so the first probe ("page.cfm/Application.cfc") never exists.
		// The real search starts after the first trim below, at the containing directory.
		if (new File(path).exists() && (filepath.exists())) {
			// Only resolved types are served from the cache. Unresolved entries are stored too,
			// but they are looked up again on the next call.
			if (map.get(variablename) != null && map.get(variablename).getType() != null) {
				return map.get(variablename);
			}
			FusionContext current = FusionContext.getCurrent();
			FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(filepath.getAbsolutePath()));
			try {
				String abspath = filepath.getAbsolutePath();
				Node root = ApplicationcfcsNodeMap.get(abspath);
				if (null == root) {
					root = new NeoTranslator(FusionContext.getCurrent().application).translateToASTNode(abspath);
					ApplicationcfcsNodeMap.put(abspath, root);
				}
				type = _getVariableReferenceType(root, variablename, null);
				if (type.getType() != null) {
					found = true;
				}
				map.put(variablename, type);
			} catch (IOException e) {
				SecurityAnalyzerUtils.logException(e, "warning");
			} finally {
				FusionContext.setCurrent(current);
			}
		}
		// The search walks up one directory per call. For example, "/a/b" tries "/a" and then "".
		// The empty path splits into one element, which ends the recursion.
		if (!found) {
			path = path.replace("\\", "/");
			String[] splits = path.split("/");
			if (splits.length < 2) {
				return type;
			} else {
				path = path.substring(0, path.lastIndexOf("/"));
				return getVariableTypeFromApplicationcfcs(variablename, path);
			}
		} else {
			return type;
		}

	}

}
