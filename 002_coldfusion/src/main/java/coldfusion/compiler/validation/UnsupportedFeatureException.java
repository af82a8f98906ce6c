/*
 * Reports an unsupported tag or function by its kind and name. Unlike the function findings, the
 * name keeps its case, and the category is the given kind rather than a fixed string.
 */
package coldfusion.compiler.validation;

/**
 * A tag or function that is no longer supported.
 */
public class UnsupportedFeatureException extends CFMLValidationException {
    public String kind;
    public String name;

    public UnsupportedFeatureException(String kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public String getFeatureName() {
        return name;
    }

    public String getCategory() {
        return kind;
    }
}
