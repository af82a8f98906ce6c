/*
 * Flags forms that have no CSRF token round trip. A form passes only if it carries a hidden input
 * whose value calls the generating function named by SecurityAnalyzerConstants.CSRFMETHOD, and a
 * matching CSRFVERIFYTOKEN call is found in the tree that handles the form. For a cfform that tree
 * is the page named by its action attribute, parsed relative to the current file, or else the
 * current file's root. The verify search recurses through script blocks, script statements,
 * assignments, cfif predicates and runtime calls. Forms written as raw HTML text are checked
 * through sibling cfoutput expressions, and every result goes to the validator under "csrfattack".
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscript;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.filter.FusionContext;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.securityanalyzer.SecurityAnalyzerUtils;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class CSRFRule {

	/**
	 * Only cfform tags are examined; a failure records a warning plus a failed entry, and a pass
	 * records only a passed entry, so each cfform yields exactly one pass/fail entry.
	 */
	public static void validate(TagNode node,
			CFMLSecurityAnalyzerValidator validator) {
		String tagname = node.getTagName();
		if ("cfform".equalsIgnoreCase(tagname)) {
			Boolean isCsrfProtected = _validateCSRF(node, validator);
			if (!isCsrfProtected) {
				validator.collectValidationResult(
						"csrfattack",
						SecurityAnalyzerConstants.CSRFSTARTMESSAGE, null,
						"warning", node);
				validator.collectInvalidValidationResult(
						"csrfattack", false, node);
			}
			else{
				validator.collectInvalidValidationResult(
						"csrfattack", true, node);
				
			}
		}
	}

	/**
	 * Returns true at the first hidden input in the subtree whose token call has a matching verify
	 * call; the depth-first recursion stops on success. Each recursive call recomputes parent from
	 * the child it is given, so deeper inputs use that child's own action attribute, or the
	 * current file's root when it has none.
	 */
	private static boolean _validateCSRF(Node node,
			CFMLSecurityAnalyzerValidator validator) {
		Node actionnode = node.getNamedAttribute("action");
		Node parent = node;
		if (null == actionnode) {
			// Climbs to the ASTstart root so the verify call may appear anywhere in the current
			// file.
			while (!(parent instanceof ASTstart)) {
				parent = parent.jjtGetParent();
			}
		} else {
			// The action is the first token of its literal; for a form in /app/forms/a.cfm with
			// action "submit.cfm", the page parsed is /app/forms/submit.cfm.
			String action = ((ASTliteral) actionnode).tokens.get(0).toString();

			// parse the action page, resolved relative to the current file
			String path = node.getPageFile().getAbsolutePath();
			// Backslashes are normalised first so lastIndexOf("/") also finds the directory on
			// Windows paths: C:\app\a.cfm becomes C:/app, then C:/app/submit.cfm.
			path = path.replace("\\", "/");
			path = path.substring(0, path.lastIndexOf("/"));
			path = path + "/" + action;
			// The action page is translated under a FusionContext built for its path, and the
			// previous context is put back afterwards.
			FusionContext oldContext = FusionContext.getCurrent();
			FusionContext
					.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(path));
			try {
				NeoTranslator translator = new NeoTranslator(
						FusionContext.getCurrent().application);
				// On IOException parent keeps its initial value, the form node, so the verify
				// search then covers only the form itself.
				parent = translator.translateToASTNode(path);
			} catch (IOException e) {
				SecurityAnalyzerUtils.logException(e,
						"warning");
			}
			FusionContext.setCurrent(oldContext);
		}

		List<Node> childs = node.getDirectChildren();
		for (Node n : childs) {
			if ((n instanceof TagNode) == false) {
				boolean t = _validateCSRF(n, validator);
				if (t) {
					return t;
				}
				continue;
			}

			String itagname = ((TagNode) n).getTagName();
			if ("cfinput".equalsIgnoreCase(itagname)) {

				Node type = n.getNamedAttribute("type");
				// The type must be a literal, and any String token equal to "hidden" in any case
				// qualifies.
				if (type instanceof ASTliteral) {
					Vector tokens = ((ASTliteral) type).tokens;
					for (int i = 0; i < tokens.size(); i++) {
						Object t = tokens.get(i);
						if (t instanceof String) {
							String var = (String) t;
							if (var.equalsIgnoreCase("hidden")) {
								Node valuenode = n
										.getNamedAttribute("value");
								if (valuenode != null) {
									// Two value shapes are recognised: a variable or structure
									// reference that resolves to a function type, and a direct
									// runtime call.
									Object value = ((ASTliteral) valuenode).tokens
											.get(0);

									if (value instanceof ASTsimpleVariableReference
											|| value instanceof ASTstructureReference) {
										VariableType nodetype = RulesCommon
												.getVariableReferenceTypeFromNode(value);
										if (RulesCommon.isFunctionType(nodetype)) {
											String funcname = RulesCommon
													.getFunctionName(nodetype);
											if (SecurityAnalyzerConstants.CSRFMETHOD
													.equalsIgnoreCase(funcname)) {
												// A null key means any verify call in the handler
												// tree is accepted, because the reference form gives
												// no key to compare.
												if (!checkCsrfVerifyMethod(
														parent, null)) {
													return false;
												}
												return true;
											}
										}
									}
									if (value instanceof ASTruntimeCall) {
										String funcname = ((ASTruntimeCall) value)
												.getFunctionName();
										if (SecurityAnalyzerConstants.CSRFMETHOD
												.equalsIgnoreCase(funcname)) {
											// The generator's first argument is the token key;
											// generator("k1") matches a verify call whose second
											// argument is "k1", but not one with "k2".
											String arg = _getArg(value, 0);
											if (!checkCsrfVerifyMethod(parent,
													arg)) {
												return false;
											}
											return true;
										}
									}
								}
							}
						}
					}
				}
			} else {
				boolean t = _validateCSRF(n, validator);
				if (t) {
					return t;
				}
			}
		}
		return false;
	}

	/**
	 * Returns argument i as the text of its literal's first token, or "" when the call has fewer
	 * than i+1 arguments, which then equals only an empty key.
	 */
	private static String _getArg(Object value, int i) {

		List<Node> nodes = ((ASTruntimeCall)value).getNamedAttribute(SecurityAnalyzerConstants.ARGUMENTS).getAllChildren();
		String arg = "";
		if(nodes.size() > i){
			ASTliteral l = (ASTliteral) nodes.get(i); 
			arg = l.tokens.get(0).toString();
		}
		return arg;
	}

	/**
	 * Depth-first search of the subtree: statements inside script blocks, statements themselves,
	 * runtime calls, then each child recursively. The final check on parent itself is what matches
	 * a call reached directly, such as an assignment's right-hand side.
	 */
	private static boolean checkCsrfVerifyMethod(Node parent, String arg) {

		
		List<Node> childs = parent.getDirectChildren();
		for (Node n : childs) {

			if(n instanceof ASTcfscript){
				for(Node inode : n.getDirectChildren()) {
					if (inode instanceof ASTcfscriptStatement){
						if(_checkCsrfVerifyMethod((ASTcfscriptStatement)inode,arg)){
							return true;
						}
					}
				}
			}
			if (n instanceof ASTcfscriptStatement) {
				if(_checkCsrfVerifyMethod((ASTcfscriptStatement)n,arg)){
					return true;
				}
			}

			if (n instanceof ASTruntimeCall) {
				if(verifyRuntimeCall((ASTruntimeCall) n, arg)){
					return true;
				}
			}

			for (Node inode : n.getDirectChildren()) {
				if (checkCsrfVerifyMethod(inode, arg)) {
					return true;
				}
			}
		}
		if(parent instanceof ASTruntimeCall){
			if(verifyRuntimeCall((ASTruntimeCall) parent, arg)){
				return true;
			}
		}
		return false;
	}

	private static boolean verifyRuntimeCall(ASTruntimeCall n, String arg) {
		String funcname;
		String arg2;
		funcname = n
				.getFunctionName();
		if (SecurityAnalyzerConstants.CSRFVERIFYTOKEN
				.equalsIgnoreCase(funcname)) {
			arg2 = _getArg(n, 1);
			// Key comparison is case-sensitive String.equals; null accepts any key.
			if (arg == null || arg.equals(arg2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Assignments, marked by an LVAL, are searched through their right-hand side, and cfif
	 * statements through their predicate. Other statements return false here, though the caller
	 * still recurses into their children.
	 */
	private static boolean _checkCsrfVerifyMethod(ASTcfscriptStatement n, String arg ) {
		Node key =null;
		Node value=null;
			
		key = n.getNamedAttribute("LVAL");
		value = n.getNamedAttribute("RVAL");
		
		if (null != key) {
			if (checkCsrfVerifyMethod(value, arg)) {
				return true;
			}
			return false;
		}

		String tag = n.getStartToken().toString();
		if (tag.equalsIgnoreCase("cfif")) {
			Node innernode = n
					.getNamedAttribute(SecurityAnalyzerConstants.PREDICATE);
			if (innernode instanceof ASToperator) {

				// Only operator operands one level down are inspected, and of each only its first
				// child is tested as a verify call.
				for (Node iinnernode : innernode
						.getAllChildren()) {
					if (iinnernode instanceof ASToperator) {
						Node fn = iinnernode
								.getAllChildren()
								.get(0);
						if (fn instanceof ASTruntimeCall) {
							String funcname = ((ASTruntimeCall) fn).getFunctionName();
							if(SecurityAnalyzerConstants.CSRFVERIFYTOKEN.equalsIgnoreCase(funcname)){
								String arg2 = _getArg(fn,1);
								if (arg == null || arg.equals(arg2)) {
									return true;
								}
							}
						}
					}
				}
			} else {
				// A predicate that is not an operator is searched as an ordinary subtree.
				if (checkCsrfVerifyMethod(innernode, arg)) {
					return true;
				}
			}

			
		}
		return false;
	}

	/**
	 * Handles HTML text containing "<form". It is safe when a sibling under the same parent is a
	 * cfoutput expression, directly or as a cftag's first child, whose first element is a
	 * token-generating call with a verify call found in parent. parent is the file root when the
	 * text has no "action", and otherwise the text node itself.
	 */
	public static void validate(ASTpcdata node,
			CFMLSecurityAnalyzerValidator validator) {

		// Lowercasing lets "<FORM" and "ACTION" match as well.
		String b = node.buffer.toString().toLowerCase().trim().toLowerCase();
		if (b.contains("<form")) {
			Node parent = node;

			int index = b.indexOf("action");
			if (index == -1) {
				while (!(parent instanceof ASTstart)) {
					parent = parent.jjtGetParent();
				}
			}

			boolean isSafe = false;
			List<Node> childs = node.jjtGetParent().getDirectChildren();

			for (Node child : childs) {

				if (child instanceof ASTcftag) {

					if (child.getDirectChildren().size() == 0
							|| !(child.getDirectChildren().get(0) instanceof ASTevalcfoutput)) {
						continue;
					}

					List<Node> ichilds = ((ASTevalcfoutput) child
							.getDirectChildren().get(0)).getDirectChildren();

					if (ichilds.size() <= 0) {
						continue;
					}

					Node token = ichilds.get(0);
					if (!_validatePcdata(token, parent)) {
						continue;
					}

					isSafe = true;
					break;

				} else if (child instanceof ASTevalcfoutput) {

					if (_validatePcdata(child, parent)) {
						isSafe = true;
						break;
					}
				}

			}
			
			// Only failures are recorded; a passing HTML form adds no entry, unlike cfform.
			if (!isSafe) {
				validator.collectValidationResult(
						"csrfattack",
						SecurityAnalyzerConstants.CSRFSTARTMESSAGE, null,
						"warning", node, false);
			}
		}
	}

	/**
	 * Resolves the node to a variable type and compares its function name with CSRFMETHOD; the
	 * verify search passes a null key, so keys are not compared.
	 */
	private static boolean _validatePcdata(Node token, Node parent) {
		VariableType nodetype = RulesCommon
				.getVariableReferenceTypeFromNode(token);
		String funcname = RulesCommon.getFunctionName(nodetype);
		if (SecurityAnalyzerConstants.CSRFMETHOD.equalsIgnoreCase(funcname)) {
			if (checkCsrfVerifyMethod(parent, null)) {
				return true;
			}
		}
		return false;
	}
}
