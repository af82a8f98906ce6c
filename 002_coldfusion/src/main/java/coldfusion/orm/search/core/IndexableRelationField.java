/*
 * Extends IndexableField with one value, the name of the target component, which is stored and
 * returned unchanged.
 */
package coldfusion.orm.search.core;

/**
 * An indexable relation of a CFC (a relation property with indexable="true"): the indexed fields
 * of the related entity go into this entity's document, named after this field.
 */
public class IndexableRelationField extends IndexableField {

    private String targetComponent;

    /** The name of the related CFC, as the search factory knows it. */
    public String getTargetComponent() {
        return targetComponent;
    }

    public void setTargetComponent(String targetComponent) {
        this.targetComponent = targetComponent;
    }
}
