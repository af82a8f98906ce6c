/*
 * Name-normalisation helpers for the compiler. A name keeps its case only when compiling
 * client-side code while the static caseSensitive flag is set; otherwise it is upper-cased.
 * isClientCFC evaluates a component's client attribute at compile time.
 */
package coldfusion.compiler;

import java.util.HashMap;
import java.util.Map;

public class CompilerUtil {
	static boolean caseSensitive = true;

	public static String processParamName(String name, boolean withinCFClient) {
		return processName(name, withinCFClient);
	}

	public static String processPropertyName(String name, boolean withinCFClient) {
		return processName(name, withinCFClient);
	}

	public static String processName(String name, boolean withinCFClient) {
		if (withinCFClient && caseSensitive) {
			return name;
		} else {
			// For example, "myParam" becomes "MYPARAM" unless both withinCFClient and
			// caseSensitive are true.
			return name.toUpperCase();
		}
	}

	public static String getFunctionName(ASTfunctionDefinition node) {
		if (node.parser != null && node.parser.isWithinCFClient())
			return node.getUserName();
		else
			return node.getCodeGenName();
	}

	public static boolean isClientCFC(ASTstart startNode,
			ASTexprlist attributeList) {

		// A null start node or attribute list gives false.
		if (startNode != null && attributeList != null) {

			@SuppressWarnings("unchecked")
			Map<String, Object> attrMap = new HashMap<String, Object>();

			attributeList.populateMap(attrMap);

			Node clientAttribute = (Node) attrMap.get("client");

			if (clientAttribute != null) {
				ExprNode clientNode = (ExprNode) clientAttribute;
				// The attribute expression is evaluated and cast to String; only a value equal to
				// "true", ignoring case, marks the component as client-side.
				String val = (String) EvaluateEngine.evaluateNode(clientNode);
				if (val.equalsIgnoreCase("true")) {
					return true;
				}
			}
		}
		return false;
	}
}
