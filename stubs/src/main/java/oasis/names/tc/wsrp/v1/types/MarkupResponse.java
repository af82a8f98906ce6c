package oasis.names.tc.wsrp.v1.types;

/** Stand-in for the WSRP 1.0 types of WSRP4J (not served by Maven Central): the answer to getMarkup. */
public class MarkupResponse {
    private MarkupContext markupContext;

    public MarkupContext getMarkupContext() {
        return markupContext;
    }

    public void setMarkupContext(MarkupContext markupContext) {
        this.markupContext = markupContext;
    }
}
