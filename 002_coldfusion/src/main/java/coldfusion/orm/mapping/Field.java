package coldfusion.orm.mapping;

/**
 * A persistent property of a CFC: its name in the component.
 */
public abstract class Field {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
