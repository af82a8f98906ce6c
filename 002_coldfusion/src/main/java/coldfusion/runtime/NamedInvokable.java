package coldfusion.runtime;

/** An object whose methods CFML calls by name with named arguments (IsObject counts it). */
public interface NamedInvokable {
}
