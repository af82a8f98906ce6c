package coldfusion.orm.mapping;

/**
 * The property holding the version number of the row, used for optimistic locking.
 */
public class VersionField extends Field {
}
