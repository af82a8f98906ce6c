package coldfusion.orm.mapping;

/**
 * The property holding the time of the last update, used for optimistic locking.
 */
public class TimeStampField extends Field {
}
