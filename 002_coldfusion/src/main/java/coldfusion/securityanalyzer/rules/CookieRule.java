/*
 * Checks that cookies carry the httponly and secure flags, whether set by a cfcookie tag, by a
 * cfheader that writes a Set-Cookie header, or by a script assignment into the cookie scope.
 * Findings go to the validator under "cookiesvalidations". A missing or false httponly is
 * generally an error and a secure problem a warning, but in script form a flag that is absent or
 * not constant is only a warning.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.Vector;

public class CookieRule {

	public static void validate(TagNode node,
			CFMLSecurityAnalyzerValidator validator) {
		String tagname = node.getTagName();
		if ("cfcookie".equalsIgnoreCase(tagname)) {

			RulesCommon.checkBooleanAttribute(
					"cookiesvalidations", node, validator,
					"httponly",
					"error");
			RulesCommon.checkBooleanAttribute(
					"cookiesvalidations", node, validator,
					"secure",
					"warning");

		} else if ("cfheader"
				.equalsIgnoreCase(tagname)) {

			Node httponlyattr = node
					.getNamedAttribute("name");
			if (null != httponlyattr) {
				// The header name is the first token of its literal, and only "set-cookie" in any
				// case is checked further.
				String cookie = ((ASTliteral) httponlyattr).tokens.get(0)
						.toString();
				if (null != cookie
						&& cookie
								.equalsIgnoreCase("set-cookie")) {

					boolean httponly = false;
					boolean secure = false;

					Node value = node
							.getNamedAttribute("value");

					Vector tokens = ((ASTliteral) value).tokens;
					String var = null;
					// Flags are found by substring match in the lowercased String tokens of the
					// value, so "id=1; Secure; HttpOnly" sets both. Non-String tokens re-test the
					// last string seen, which is harmless since flags only turn on.
					for (int i = 0; i < tokens.size(); i++) {
						Object t = tokens.get(i);
						if (t instanceof String) {

							var = (String) t;
							var = var.toLowerCase();
						}
						if (null != var) {
							if (var.contains("httponly")) {
								httponly = true;
							}
							if (var.contains("secure")) {
								secure = true;
							}
						}
					}

					if (!httponly) {
						validator.collectValidationResult(
								"cookiesvalidations", RB
										.getString(CookieRule.class,
												"CookieNotSet.HTTP"), null,
								"error", value);
					}

					if (!secure) {
						validator
								.collectValidationResult(
										"cookiesvalidations", RB
												.getString(CookieRule.class,
														"CookieNotSet.SECURE"),
										null,
										"warning",
										value);
					}
				}
			}
		}
	}

	public static void validate(ASTcfscriptStatement node,
			CFMLSecurityAnalyzerValidator validator) {
		// A statement whose first token starts with "cookie." counts as a cookie write; for
		// cookie.sid, the values looked up are cookie.sid.secure and cookie.sid.httponly.
		Token startToken = node.getStartToken();
		String value = startToken.image;
		if ((null != value)
				&& (value.toLowerCase())
						.startsWith("cookie.")) {

			_validate(node, validator, "secure", value);

			_validate(node, validator, "httponly", value);

		}
	}

	private static void _validate(ASTcfscriptStatement node,
			CFMLSecurityAnalyzerValidator validator, String attr, String value) {
		// Only a constant value can be judged; an attribute that is absent or not constant gives a
		// "not given" warning plus a failed entry.
		VariableType type = RulesCommon.getVariableTypeFromAppcfcsOrCurrentfile(value +"."+attr, node, node);

		String var = null;
		if ((type != null)
				&& (type.getType().equals("constant"))) {
			var = type.getValue();
		} else {
			validator.collectValidationResult("cookiesvalidations",
					attr
							+ " "
							+ RB.getString(RulesCommon.class,
									"AttribNotGiven"), null,
					"warning", node);
			validator.collectInvalidValidationResult(
					"cookiesvalidations", false, node);
		}

		// A constant that is not true is reported, as an error for httponly and a warning for
		// secure; a true value records nothing.
		if ((null != var) && !RulesCommon.isTrue(var)) {

			String t = "warning";
			if ("httponly".equals(attr)) {
				t = "error";
			}
			validator.collectValidationResult("cookiesvalidations",
					attr + " "
							+ RB.getString(RulesCommon.class, "AttribFalse"),
					null, t, node);
		}
	}
}
