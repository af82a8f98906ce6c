/*
 * Detects SQL built from values not passed as parameters, in cfquery tag bodies and in
 * queryExecute or ormExecuteQuery calls. For cfquery, the direct children are walked in order. A
 * text child that opens an insert value slot or ends in a comparator sets a one-shot flag, and the
 * next child must satisfy it; expressions met elsewhere are checked directly. Function-typed
 * values are reported as warnings, others as errors. validateNewQuerySqlInjection has an empty
 * body.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;

import coldfusion.util.RB;

import java.util.List;
import java.util.Vector;

public class SqlRule {

	/**
	 * Validates the cfquery tag to find any sql injection flaws
	 * 
	 * @param node
	 *            - cfquery tag
	 * @param validator
	 *            - mainValidator
	 */
	public static void validateCfquerySqlInjection(TagNode node, CFMLSecurityAnalyzerValidator validator) {
		// walks the cfquery body; a value following a comparator or an insert
		// value list is expected to be passed via cfqueryparam
		String tagname = node.getTagName();
		if ("cfquery".equalsIgnoreCase(tagname)) {

			List<Node> children = node.getDirectChildren();
			// isInsertSql stays true for the rest of the body once set. cfparamShouldBeNext is
			// cleared by whichever child comes next, and type carries over between children.
			boolean isInsertSql = false;
			boolean cfparamShouldBeNext = false;
			boolean cfparamused = true;
			boolean noncfparamerror = false;
			VariableType type = null;
			Node invalidToken = null;
			for (Node child : children) {
				cfparamused = true;
				invalidToken = child;
				// The flagged child passes if it is a cfqueryparam tag, or if it resolves to a
				// type that is not vulnerable or passes isInbuiltSafeMethod. Example: text "where
				// id =" followed by a variable that resolves to a vulnerable type files
				// CfQueryParam with a failed outcome. A pcdata child met here is not scanned for
				// insert, comma or comparator endings.
				if (cfparamShouldBeNext) {
					if (child instanceof ASTcftag) {
						String siblingname = ((ASTcftag) child).getTagName();
						if (!"cfqueryparam".equalsIgnoreCase(siblingname)) {
							cfparamused = false;
						}
					} else {
						type = RulesCommon.getVariableReferenceTypeFromNode(child);
						if (RulesCommon.isVulnerableType(type) && !RulesCommon.isInbuiltSafeMethod(type.getValue()))
							cfparamused = false;
					}
					cfparamShouldBeNext = false;
					if (!cfparamused) {
						validator.collectInvalidValidationResult("sqlinjection", false, invalidToken);
						// For a tag child, type is not reassigned, so the severity comes from an
						// earlier child's type, or from null.
						if (RulesCommon.isFunctionType(type))
							validator.collectValidationResult("sqlinjection", RB.getString(SqlRule.class, "CfQueryParam"), type, "warning", invalidToken);
						else
							validator.collectValidationResult("sqlinjection", RB.getString(SqlRule.class, "CfQueryParam"), type, "error", invalidToken);
					}

				} else if (child instanceof ASTpcdata) {

					String text = ((ASTpcdata) child).buffer.toString().trim().toLowerCase();
					// Example: "insert into t (a, b) values (" enters insert mode and flags the
					// next child, and a later "," text flags the child after it. Outside insert
					// mode, only comparator endings flag.
					if (text.startsWith("insert")) {
						isInsertSql = true;
						cfparamShouldBeNext = true;
					} else if (isInsertSql) {
						if (text.endsWith(","))
							cfparamShouldBeNext = true;
					} else {
						if (isComparatorEnding(text))
							cfparamShouldBeNext = true;
					}
				} else if (child instanceof ASTcfscriptStatement || child instanceof ASTevalcfoutput) {
					if (child instanceof ASTcfscriptStatement)
						type = parseScriptstatementNode((ASTcfscriptStatement) child);
					if (child instanceof ASTevalcfoutput)
						type = RulesCommon.getVariableReferenceTypeFromNode(child);
					// Expressions outside a flagged position are checked on their own and file
					// SqlInjection, as a warning or an error by type, with a failed outcome.
					if (RulesCommon.isVulnerableType(type) && !RulesCommon.isInbuiltSafeMethod(type.getValue())) {
						noncfparamerror = true;
						if (noncfparamerror) {
							validator.collectInvalidValidationResult("sqlinjection", false, invalidToken);
							if (RulesCommon.isFunctionType(type))
								validator.collectValidationResult("sqlinjection", RB.getString(SqlRule.class, "SqlInjection"), type, "warning", invalidToken);
							else
								validator.collectValidationResult("sqlinjection", RB.getString(SqlRule.class, "SqlInjection"), type, "error", invalidToken);
						}
					}
				}
			}

		}
	}

	/**
	 * Children are checked in order, and the first that is an evaluated output or a nested
	 * statement decides the result, by recursion for nested statements. If neither kind appears,
	 * null is returned.
	 */
	private static VariableType parseScriptstatementNode(ASTcfscriptStatement statement) {
		VariableType type = null;
		for (Node child : statement.getDirectChildren()) {
			if (child instanceof ASTevalcfoutput) {
				type = RulesCommon.getVariableReferenceTypeFromNode(child);
				return type;
			} else if (child instanceof ASTcfscriptStatement)
				return parseScriptstatementNode((ASTcfscriptStatement) child);
		}
		return type;
	}

	/**
	 * Checks for sql injection flaw in queryexecute method call
	 * 
	 * @param node
	 *            - function parameters
	 * @param validator
	 *            - mainValidator
	 */
	public static void validateQueryexecuteSqlInjection(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
		String functionname = node.getFunctionName();
		if ("queryexecute".equalsIgnoreCase(functionname) || "ormexecutequery".equalsIgnoreCase(functionname)) {
			// Only the first argument is checked. In a literal, variable and runtime-call tokens
			// are checked in order and scanning stops at the first failure, so a call files at
			// most one finding. A bare variable reference is checked directly, and other argument
			// kinds pass. One outcome is recorded per call.
			Node child = node.getAllChildren().get(0);
			boolean pass = true;
			if (child instanceof ASTliteral) {
				Vector tokens = ((ASTliteral) child).tokens;
				for (int i = 0; i < tokens.size(); i++) {
					Object token = tokens.get(i);
					if (token instanceof ASTsimpleVariableReference || token instanceof ASTstructureReference || token instanceof ASTruntimeCall) {
						pass = _validateQueryexecuteSqlInjection(token, node, validator);
						if (!pass) {
							break;
						}
					}
				}

			} else if (child instanceof ASTsimpleVariableReference || child instanceof ASTstructureReference) {
				pass = _validateQueryexecuteSqlInjection(child, node, validator);
			}
			validator.collectInvalidValidationResult("sqlinjection", pass, node);

		}
	}

	private static boolean _validateQueryexecuteSqlInjection(Object token, ASTfuncparams node,
			CFMLSecurityAnalyzerValidator validator) {
		VariableType type = RulesCommon.getVariableReferenceTypeFromNode(token);
		boolean pass = true;
		if (RulesCommon.isVulnerableType(type) && !RulesCommon.isInbuiltSafeMethod(type.getValue())) {
			if (RulesCommon.isFunctionType(type))
				validator.collectValidationResult("sqlinjection", RB.getString(SqlRule.class, "QueryExecuteVariable"), type, "warning", node);
			else
				validator.collectValidationResult("sqlinjection", RB.getString(SqlRule.class, "QueryExecute"), type, "error", node);
			pass = false;
		}
		return pass;
	}

	/**
	 * Empty body: calling it files nothing.
	 */
	public static void validateNewQuerySqlInjection(ASTcfscriptStatement cfscript, CFMLSecurityAnalyzerValidator cfmlSecurityAnalyzerValidator) {}

	/**
	 * Checks whether the line of data ends with an operator such as =,<, >,
	 * between
	 * 
	 * @param text
	 *            - sql text
	 * @return true if the text ends with one of the operators
	 */
	private static boolean isComparatorEnding(String text) {
		// Examples: "a <>" and "a !=" match through their last character, and "x between" matches,
		// but "x between 1 and" and "name like" do not.
		String ops[] = { "=", ">", "<", "between" };
		for (String op : ops) {
			if (text.trim().toLowerCase().endsWith(op))
				return true;
		}
		return false;
	}
}
