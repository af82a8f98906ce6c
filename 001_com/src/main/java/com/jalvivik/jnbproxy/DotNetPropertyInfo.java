/*
 * Parses one property line into modifiers, type, name, indexer parameters and the accessors
 * present. isGeneratable checks the indexer types together with the property type.
 */
package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.Messages;

/**
 * A .NET property, read from a line "property MODIFIERS TYPE NAME[[TYPE NAME, ...]] {get; set;}";
 * the bracketed list gives the indexer parameters, if any.
 */
public class DotNetPropertyInfo {
	public String[] modifiers;
	public String propertyType;
	public String propertyName;
	public boolean hasGetMethod;
	public boolean hasSetMethod;
	public String[] indexerClasses;
	public String[] indexerNames;
	/** Types of the bridge getters to generate beside this property; none are described. */
	public String[] bridgeTargets = null;

	public DotNetPropertyInfo(String description) throws DotNetMemberParseException {
		String[] tokens = DotNetClassInfo.tokenize(description, "property", "DOTNETPROPERTYINFO_CONSTRUCTOR");
		int i = DotNetClassInfo.modifierCount(tokens);
		// Braces keep '{get; set;}' in one token, so a valid line is exactly the kind, the
		// modifiers, the type, the name and the accessor block.
		if (tokens.length != i + 4 || !tokens[i + 3].startsWith("{"))
			throw new DotNetMemberParseException(Messages.getString("DOTNETPROPERTYINFO_CONSTRUCTOR") + " " + description);
		modifiers = DotNetClassInfo.modifiers(tokens);
		propertyType = tokens[i + 1];
		String name = tokens[i + 2];
		int bracket = name.indexOf('[');
		// Without brackets the indexer arrays stay empty rather than null, so isGeneratable can
		// copy them.
		String[][] params = {new String[0], new String[0]};
		if (bracket > 0) {
			// The bracket text is rewrapped in parentheses for the shared parameter reader, and
			// the last character is dropped as the closing bracket. E.g. 'Item[System.Int32
			// index]' gives type System.Int32, name index and property name Item.
			params = DotNetClassInfo.parameters("(" + name.substring(bracket + 1, name.length() - 1) + ")", "DOTNETPROPERTYINFO_CONSTRUCTOR");
			name = name.substring(0, bracket);
		}
		propertyName = name;
		indexerClasses = params[0];
		indexerNames = params[1];
		String accessors = tokens[i + 3];
		// Accessors are found by substring, so '{get;}' gives a getter only and '{get; set;}'
		// gives both.
		hasGetMethod = accessors.indexOf("get") != -1;
		hasSetMethod = accessors.indexOf("set") != -1;
	}

	public boolean isGeneratable() {
		String[] types = new String[indexerClasses.length + 1];
		System.arraycopy(indexerClasses, 0, types, 0, indexerClasses.length);
		types[indexerClasses.length] = propertyType;
		return DotNetClassInfo.isGeneratable(modifiers, types);
	}
}
