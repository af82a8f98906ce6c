/*
 * Resolves variable names in a compiled channel selector against an ordered list of structs, not
 * against real page scopes. Callers fill the list with addScope, evaluate, and can empty it with
 * reset to reuse the same instance. runPage does nothing, because the page exists only to answer
 * lookups.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UndefinedVariableException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The page a channel selector expression is evaluated against. Its names are the keys of the
 * structs added for the message being checked (the other side's custom options, connection
 * info, and a struct message's keys), looked up in the order they were added; a dotted name
 * walks into the struct found for its first part.
 */
public class ChannelscopePropertyResolver extends CFPage {
	/**
	 * Order matters: the first scope holding a non-null value for the first name part wins.
	 */
	private final List<Map> scopes = new ArrayList<Map>();

	public void addScope(Struct scope) {
		// Null scopes are skipped, so callers may pass optional structs directly.
		if (scope != null)
			scopes.add(scope);
	}

	public void reset() {
		scopes.clear();
	}

	protected Object lookup(String name, boolean safe) {
		// "a.b.c" splits into "a", "b" and "c". Only "a" is searched across scopes, and the rest
		// walk into nested maps.
		String[] parts = name.split("\\.");
		Object value = null;
		for (Map scope : scopes) {
			// A key mapped to null counts as absent, so the search moves on to the next scope.
			value = scope.get(parts[0]);
			if (value != null)
				break;
		}
		for (int i = 1; i < parts.length && value != null; i++)
			value = value instanceof Map ? ((Map) value).get(parts[i]) : null;
		// A safe lookup returns null for a missing name. Otherwise the full dotted name is
		// reported as undefined.
		if (value == null && !safe)
			throw new UndefinedVariableException(name);
		return value;
	}

	protected Object runPage() throws Throwable {
		return null;
	}
}
