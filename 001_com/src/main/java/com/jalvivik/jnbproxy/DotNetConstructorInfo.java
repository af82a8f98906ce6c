/*
 * Parses one constructor line through the shared helpers of DotNetClassInfo into modifiers plus
 * parallel arrays of parameter types and names. isGeneratable applies the common rule to the
 * parameter types alone.
 */
package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.Messages;

/**
 * A .NET constructor, read from a line "constructor MODIFIERS (TYPE NAME, ...)".
 */
public class DotNetConstructorInfo {
	public String[] modifiers;
	public String[] paramClasses;
	public String[] paramNames;
	public boolean isPublic;

	public DotNetConstructorInfo(String description) throws DotNetMemberParseException {
		String[] tokens = DotNetClassInfo.tokenize(description, "constructor", "DOTNETCONSTRUCTORINFO_CONSTRUCTOR");
		int i = DotNetClassInfo.modifierCount(tokens);
		// split keeps the parenthesized list in one token, so a valid line has exactly the kind,
		// the modifiers and that token.
		if (tokens.length != i + 2 || !tokens[i + 1].startsWith("("))
			throw new DotNetMemberParseException(Messages.getString("DOTNETCONSTRUCTORINFO_CONSTRUCTOR") + " " + description);
		modifiers = DotNetClassInfo.modifiers(tokens);
		isPublic = DotNetClassInfo.contains(modifiers, "public");
		String[][] params = DotNetClassInfo.parameters(tokens[i + 1], "DOTNETCONSTRUCTORINFO_CONSTRUCTOR");
		paramClasses = params[0];
		paramNames = params[1];
	}

	public boolean isGeneratable() {
		return DotNetClassInfo.isGeneratable(modifiers, paramClasses);
	}
}
