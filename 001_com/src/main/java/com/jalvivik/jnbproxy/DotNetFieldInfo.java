/*
 * Parses one field line into modifiers, type and name, plus the constant value when an '= VALUE'
 * tail is present. isGeneratable judges the field by its type alone.
 */
package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.Messages;

/**
 * A .NET field, read from a line "field MODIFIERS TYPE NAME [= VALUE]".
 */
public class DotNetFieldInfo {
	public String[] modifiers;
	public String className;
	public String fieldName;
	/** The value of a literal (const) field, else null. */
	public String fieldValue;

	public DotNetFieldInfo(String description) throws DotNetMemberParseException {
		String[] tokens = DotNetClassInfo.tokenize(description, "field", "DOTNETFIELDINFO_CONSTRUCTOR");
		int i = DotNetClassInfo.modifierCount(tokens);
		if (tokens.length < i + 3)
			throw new DotNetMemberParseException(Messages.getString("DOTNETFIELDINFO_CONSTRUCTOR") + " " + description);
		modifiers = DotNetClassInfo.modifiers(tokens);
		className = tokens[i + 1];
		fieldName = tokens[i + 2];
		// The '=' token needs at least one token after it. The value is then cut from the raw line
		// after its first '=', so spaces inside it survive; e.g. '... Half = 1.5' gives '1.5'.
		if (tokens.length > i + 4 && tokens[i + 3].equals("="))
			fieldValue = description.substring(description.indexOf('=') + 1).trim();
	}

	public boolean isGeneratable() {
		return DotNetClassInfo.isGeneratable(modifiers, new String[] {className});
	}
}
