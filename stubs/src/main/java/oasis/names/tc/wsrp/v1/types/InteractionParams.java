package oasis.names.tc.wsrp.v1.types;

/** Stand-in for the WSRP 1.0 types of WSRP4J (not served by Maven Central): the user's input to an interaction: the form fields. */
public class InteractionParams {
    private NamedString[] formParameters;

    public NamedString[] getFormParameters() {
        return formParameters;
    }

    public void setFormParameters(NamedString[] formParameters) {
        this.formParameters = formParameters;
    }
}
