package oasis.names.tc.wsrp.v1.types;

/** Stand-in for the WSRP 1.0 types of WSRP4J (not served by Maven Central): the markup a portlet produced and its MIME type. */
public class MarkupContext {
    private String markupString;
    private String mimeType;

    public String getMarkupString() {
        return markupString;
    }

    public void setMarkupString(String markupString) {
        this.markupString = markupString;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
