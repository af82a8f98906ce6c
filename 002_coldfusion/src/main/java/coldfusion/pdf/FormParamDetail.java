/*
 * Value holder for one path step of a form fill. A detail carries either a text value or a list
 * box selection, and isListBox tells the two apart by whether a selection list was given.
 */
package coldfusion.pdf;

import java.util.List;

/**
 * One step of a form field's path: the field or subform name, its 1-based sequence among fields
 * of that name, and the value to set (a text, or the selected items of a list box).
 */
public class FormParamDetail implements Cloneable {
    private String name;
    private String value;
    private List listBoxSelection;
    private int sequence;

    public FormParamDetail(String name, int sequence) {
        this.name = name;
        this.sequence = sequence;
    }

    public FormParamDetail(String name, String value) {
        // Without a sequence, the first field of that name is meant.
        this(name, value, 1);
    }

    public FormParamDetail(String name, String value, int sequence) {
        this(name, sequence);
        this.value = value;
    }

    public FormParamDetail(String name, List listBoxSelection, int sequence) {
        this(name, sequence);
        this.listBoxSelection = listBoxSelection;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isListBox() {
        // True only when the list constructor got a non-null list; setValue never changes this.
        return listBoxSelection != null;
    }

    public List getListBoxSelection() {
        return listBoxSelection;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Object clone() {
        try {
            // Object.clone copies the fields, so a clone shares the same list box selection list
            // with the original. InternalError cannot arise here, since the class implements
            // Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
