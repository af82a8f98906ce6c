/*
 * A plain holder: the parameters array is stored and returned as given, with no copy made, so a
 * caller that changes the array also changes the alias's parameters.
 */
package coldfusion.monitor.aliasing;

/**
 * The alias a template is shown under in the server monitor, with the URL parameters that tell
 * its requests apart.
 */
public class AliasDetail {
    private String templatePath;
    private String aliasName;
    private String[] parameters;

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }
}
