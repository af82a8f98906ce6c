package coldfusion.orm.mapping;

/**
 * A collection of values (not entities) of the component.
 */
public class CollectionField extends Field {
}
