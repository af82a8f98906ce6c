package coldfusion.orm.mapping;

/**
 * A component embedded in the entity, its properties stored in the entity's table.
 */
public class EmbeddedField extends Field {
}
