/*
 * Plain mutable pair of kind and code that the rules fill in while tracing a value. Both fields
 * start as null until set.
 */
package coldfusion.securityanalyzer.rules;

/**
 * What the rules found out about a value in the code: its kind (such as "constant",
 * "variablenotfound", a scope or a function) and the code it stands for.
 */
public class VariableType {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
