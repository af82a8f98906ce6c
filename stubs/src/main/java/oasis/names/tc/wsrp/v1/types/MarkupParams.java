package oasis.names.tc.wsrp.v1.types;

/** Stand-in for the WSRP 1.0 types of WSRP4J (not served by Maven Central): the consumer's view of the portlet: its navigational state (render parameters), mode, window state and locales. */
public class MarkupParams {
    private String navigationalState;
    private String mode;
    private String windowState;
    private String[] locales;

    public String getNavigationalState() {
        return navigationalState;
    }

    public void setNavigationalState(String navigationalState) {
        this.navigationalState = navigationalState;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getWindowState() {
        return windowState;
    }

    public void setWindowState(String windowState) {
        this.windowState = windowState;
    }

    public String[] getLocales() {
        return locales;
    }

    public void setLocales(String[] locales) {
        this.locales = locales;
    }
}
