/*
 * Parses one method line into its modifiers, return type, name and parameters, and marks which
 * parameters are passed by ref or out. isGeneratable checks the parameter types together with the
 * return type.
 */
package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.Messages;

/**
 * A .NET method, read from a line "method MODIFIERS TYPE NAME([ref|out] TYPE NAME, ...)".
 */
public class DotNetMethodInfo {
	public String[] modifiers;
	public String returnClass;
	public String methodName;
	public String[] paramClasses;
	public String[] paramNames;
	public boolean isPublic;
	public boolean hasRefOrOutParams;
	/** For each parameter, whether it is passed by ref or out. */
	public boolean[] refOrOutParams;
	/** Return types of the bridge methods to generate beside this one; none are described. */
	public String[] bridgeTargets = null;

	public DotNetMethodInfo(String description) throws DotNetMemberParseException {
		String[] tokens = DotNetClassInfo.tokenize(description, "method", "DOTNETMETHODINFO_CONSTRUCTOR");
		int i = DotNetClassInfo.modifierCount(tokens);
		// The name and its parameter list form one token, because split does not break inside
		// parentheses. So a line holds the kind, the modifiers, the return type and that token,
		// which must end in ')' and have a non-empty name before '('.
		if (tokens.length != i + 3 || !tokens[i + 2].endsWith(")") || tokens[i + 2].indexOf('(') < 1)
			throw new DotNetMemberParseException(Messages.getString("DOTNETMETHODINFO_CONSTRUCTOR") + " " + description);
		modifiers = DotNetClassInfo.modifiers(tokens);
		isPublic = DotNetClassInfo.contains(modifiers, "public");
		returnClass = tokens[i + 1];
		String nameAndParams = tokens[i + 2];
		methodName = nameAndParams.substring(0, nameAndParams.indexOf('('));
		// Cutting at the name's length leaves the text from '(' on, e.g. '(ref System.Int32 a,
		// System.Int32[] b)' for Swap.
		String[][] params = DotNetClassInfo.parameters(nameAndParams.substring(methodName.length()), "DOTNETMETHODINFO_CONSTRUCTOR");
		paramClasses = params[0];
		paramNames = params[1];
		refOrOutParams = new boolean[params[2].length];
		for (int j = 0; j < refOrOutParams.length; j++) {
			refOrOutParams[j] = params[2][j] != null;
			// The flag starts false, so a method with no parameters reports none.
			hasRefOrOutParams |= refOrOutParams[j];
		}
	}

	public boolean isGeneratable() {
		String[] types = new String[paramClasses.length + 1];
		System.arraycopy(paramClasses, 0, types, 0, paramClasses.length);
		types[paramClasses.length] = returnClass;
		return DotNetClassInfo.isGeneratable(modifiers, types);
	}
}
