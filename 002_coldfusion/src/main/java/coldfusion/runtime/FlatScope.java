package coldfusion.runtime;

/**
 * A scope whose names hold no structure: a dotted name such as "a.b" is one name of the scope
 * (see Scope.bindAsScaler), not a key inside a struct.
 */
public interface FlatScope {
}
