/*
 * Fetches the description lines of one .NET class from the .NET side and turns them into the
 * public arrays that proxy generation reads. The constructor reads the first line as the header.
 * It then passes each later line, by its leading keyword, to the matching member-info class. The
 * static helpers below are the tokenizer those classes share. Any failure, the remote call
 * included, ends in DotNetMemberParseException, so no half-filled object is ever returned.
 */
package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.IDotNetSideProxy;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The .NET metadata of one class, from which DotNetClassRegistry generates a Java proxy at run
 * time. The .NET side describes the class, when asked through the static call
 * com.jalvivik.jnbproxy.DotNetClassInfo.getClassInfo(System.String), as an array of lines:
 *
 * <pre>
 * class|struct|enum|interface MODIFIERS NAME [: BASECLASS, INTERFACE, ...]
 * nested [interface] NAME
 * field MODIFIERS TYPE NAME [= VALUE]
 * method MODIFIERS TYPE NAME([ref|out] TYPE NAME, ...)
 * constructor MODIFIERS (TYPE NAME, ...)
 * property MODIFIERS TYPE NAME[[TYPE NAME, ...]] {get; set;}
 * </pre>
 *
 * Types are .NET names (System.Int32, Outer+Inner, Item[]); an interface lists only interfaces
 * after the colon, and the literal fields of an enum give its constants.
 */
public class DotNetClassInfo implements MessageKeys {
	private static final String SERVICE = "com.jalvivik.jnbproxy.DotNetClassInfo";
	/**
	 * Words that modifierCount accepts as modifiers. The first word after the kind that is not
	 * listed ends the run, so an unknown keyword is read as the type or the name.
	 */
	private static final List MODIFIERS = Arrays.asList(new String[] {"public", "protected", "private", "internal",
		"static", "abstract", "virtual", "override", "sealed", "final", "literal", "initOnly"});

	public String className;
	public String superclassName;
	public String[] interfaces;
	public String[] nestedClasses;
	public boolean[] nestedInterfaceFlags;
	public boolean isAbstract;
	public boolean isEnum;
	public boolean isInterface;
	public String[] enumNames;
	public DotNetFieldInfo[] fields;
	public DotNetMethodInfo[] methods;
	public DotNetConstructorInfo[] constructors;
	public DotNetPropertyInfo[] properties;

	public DotNetClassInfo(String name) throws DotNetMemberParseException {
		String[] lines;
		try {
			IDotNetSideProxy proxy = DotNetObjectBase.getCurrentDotNetSideProxy();
			Object reply = proxy.objectStaticCall(SERVICE, "getClassInfo", new String[] {"System.String"}, new Object[] {name});
			lines = (String[]) DotNetObjectBase.convertObjToJava(reply, "[Ljava.lang.String;", proxy);
		} catch (Throwable t) {
			// Any Throwable from the remote call or the conversion, such as a reply that is not a
			// string array, becomes a parse exception carrying the class name and the original
			// message.
			throw new DotNetMemberParseException(name + ": " + t.getMessage());
		}
		if (lines == null || lines.length == 0)
			throw new DotNetMemberParseException(name);

		// E.g. 'class public abstract Demo.Shape : Demo.Base, Demo.IDraw' splits into class,
		// public, abstract, Demo.Shape, :, 'Demo.Base,' and Demo.IDraw. That gives m = 2, so the
		// name is header[3]. A header needs at least the kind and a name after the modifiers.
		String[] header = split(lines[0], ' ');
		int m = modifierCount(header);
		if (header.length < m + 2)
			throw new DotNetMemberParseException(name + ": " + lines[0]);
		isInterface = header[0].equals("interface");
		isEnum = header[0].equals("enum");
		isAbstract = isInterface || contains(modifiers(header), "abstract");
		className = header[m + 1];
		ArrayList bases = new ArrayList();
		// The colon must be a token of its own right after the name, with at least one token after
		// it. The bases are then re-read from the raw line after its first ':' and split at
		// commas, which drops the trailing comma of 'Demo.Base,'.
		if (header.length > m + 3 && header[m + 2].equals(":")) {
			String list = lines[0].substring(lines[0].indexOf(':') + 1);
			String[] parts = split(list, ',');
			for (int i = 0; i < parts.length; i++)
				bases.add(parts[i]);
		}
		// For a class, struct or enum the first base is the superclass and the rest are
		// interfaces. An interface keeps them all as interfaces, so its superclassName stays null,
		// as it does for any header without a colon.
		if (!isInterface && !bases.isEmpty())
			superclassName = (String) bases.remove(0);
		interfaces = (String[]) bases.toArray(new String[0]);

		ArrayList nested = new ArrayList(), nestedFlags = new ArrayList(), enumConstants = new ArrayList();
		ArrayList fieldList = new ArrayList(), methodList = new ArrayList(), ctorList = new ArrayList(), propertyList = new ArrayList();
		for (int i = 1; i < lines.length; i++) {
			String kind = split(lines[i], ' ')[0];
			if (kind.equals("nested")) {
				// 'nested interface Outer+Inner' has three tokens and sets the flag; 'nested
				// Outer+Inner' has two and does not. The name is the last token either way.
				String[] tokens = split(lines[i], ' ');
				nestedFlags.add(Boolean.valueOf(tokens.length > 2 && tokens[1].equals("interface")));
				nested.add(tokens[tokens.length - 1]);
			} else if (kind.equals("field")) {
				DotNetFieldInfo field = new DotNetFieldInfo(lines[i]);
				// In an enum only literal fields become constants; its other fields stay in
				// fields.
				if (isEnum && contains(field.modifiers, "literal"))
					enumConstants.add(field.fieldName);
				else
					fieldList.add(field);
			} else if (kind.equals("method"))
				methodList.add(new DotNetMethodInfo(lines[i]));
			else if (kind.equals("constructor"))
				ctorList.add(new DotNetConstructorInfo(lines[i]));
			else if (kind.equals("property"))
				propertyList.add(new DotNetPropertyInfo(lines[i]));
			else
				throw new DotNetMemberParseException(name + ": " + lines[i]);
		}
		nestedClasses = (String[]) nested.toArray(new String[0]);
		nestedInterfaceFlags = new boolean[nestedFlags.size()];
		for (int i = 0; i < nestedInterfaceFlags.length; i++)
			nestedInterfaceFlags[i] = ((Boolean) nestedFlags.get(i)).booleanValue();
		enumNames = (String[]) enumConstants.toArray(new String[0]);
		fields = (DotNetFieldInfo[]) fieldList.toArray(new DotNetFieldInfo[0]);
		methods = (DotNetMethodInfo[]) methodList.toArray(new DotNetMethodInfo[0]);
		constructors = (DotNetConstructorInfo[]) ctorList.toArray(new DotNetConstructorInfo[0]);
		properties = (DotNetPropertyInfo[]) propertyList.toArray(new DotNetPropertyInfo[0]);
	}

	//
	// Reading member descriptions
	//

	/**
	 * Splits at the separator where it is outside (), [], {} and &lt;&gt;, trimming the parts and
	 * dropping empty ones.
	 */
	static String[] split(String s, char separator) {
		ArrayList parts = new ArrayList();
		int depth = 0, start = 0;
		// The loop runs one step past the end and treats that step as a separator, so the last
		// part is flushed by the same branch as the others.
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : separator;
			// All four bracket kinds share one depth counter and are not matched to each other. So
			// '(ref System.Int32 a, System.Int32[] b)' or 'List<K, V>' stays one part.
			if ("([{<".indexOf(c) != -1)
				depth++;
			else if (")]}>".indexOf(c) != -1)
				depth--;
			else if (depth == 0 && (c == separator || (separator == ' ' && Character.isWhitespace(c)))) {
				String part = s.substring(start, i).trim();
				if (part.length() > 0)
					parts.add(part);
				start = i + 1;
			}
		}
		return (String[]) parts.toArray(new String[0]);
	}

	/**
	 * The tokens of a member line, which must start with the given kind.
	 */
	static String[] tokenize(String description, String kind, String messageKey) throws DotNetMemberParseException {
		String[] tokens = split(description, ' ');
		if (tokens.length == 0 || !tokens[0].equals(kind))
			throw new DotNetMemberParseException(Messages.getString(messageKey) + " " + description);
		return tokens;
	}

	/** The number of modifiers following the kind. */
	static int modifierCount(String[] tokens) {
		int count = 0;
		// Counting starts at tokens[1], since tokens[0] is the kind. E.g. 'method public static
		// System.Int32 F()' gives 2, so the return type sits at tokens[3].
		while (count + 1 < tokens.length && MODIFIERS.contains(tokens[count + 1]))
			count++;
		return count;
	}

	static String[] modifiers(String[] tokens) {
		String[] result = new String[modifierCount(tokens)];
		System.arraycopy(tokens, 1, result, 0, result.length);
		return result;
	}

	/**
	 * Reads "([ref|out] TYPE NAME, ...)" into the types, the names and, for each parameter, its
	 * ref or out keyword or null.
	 */
	static String[][] parameters(String list, String messageKey) throws DotNetMemberParseException {
		if (!list.startsWith("(") || !list.endsWith(")"))
			throw new DotNetMemberParseException(Messages.getString(messageKey) + " " + list);
		String[] params = split(list.substring(1, list.length() - 1), ',');
		String[][] result = new String[3][params.length];
		for (int i = 0; i < params.length; i++) {
			String[] tokens = split(params[i], ' ');
			// 'ref System.Int32 a' has three tokens led by ref, so first = 1 and the type and name
			// are tokens 1 and 2. Otherwise exactly TYPE NAME is required, so a parameter without
			// a name, as in '(System.Int32)', throws.
			int first = (tokens.length == 3 && (tokens[0].equals("ref") || tokens[0].equals("out"))) ? 1 : 0;
			if (tokens.length != first + 2)
				throw new DotNetMemberParseException(Messages.getString(messageKey) + " " + list);
			// Row 0 holds types, row 1 names and row 2 the keyword or null, each indexed by
			// parameter position; '()' gives three empty rows.
			result[2][i] = first == 1 ? tokens[0] : null;
			result[0][i] = tokens[first];
			result[1][i] = tokens[first + 1];
		}
		return result;
	}

	static boolean contains(String[] values, String value) {
		return Arrays.asList(values).contains(value);
	}

	/**
	 * A member gets a proxy unless it is private or one of its types cannot be named in Java: a
	 * pointer, or a generic parameter (a name without a namespace).
	 */
	static boolean isGeneratable(String[] modifiers, String[] types) {
		if (contains(modifiers, "private"))
			return false;
		// 'T' and 'T[]' have no dot and 'System.Byte*' has a star, so each of them blocks
		// generation; 'System.Int32[]' passes.
		for (int i = 0; i < types.length; i++)
			if (types[i].indexOf('*') != -1 || types[i].indexOf('.') == -1)
				return false;
		return true;
	}
}
