/*
 * Collects the parts of a composite key in two lists kept in insertion order: plain key properties
 * and many-to-one key relations, chosen by the overload of addField. The getters return the live
 * lists, not copies.
 */
package coldfusion.orm.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * A primary key of several properties: key columns, and many-to-one relations that are part of
 * the key.
 */
public class CompositeID {

    private final List<IDField> fields = new ArrayList<IDField>();
    private final List<ManyToOneField> manyToOneFields = new ArrayList<ManyToOneField>();

    public void addField(IDField field) {
        fields.add(field);
    }

    public void addField(ManyToOneField field) {
        manyToOneFields.add(field);
    }

    public List<IDField> getFields() {
        return fields;
    }

    public List<ManyToOneField> getManyToOneFields() {
        return manyToOneFields;
    }
}
