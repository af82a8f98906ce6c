/*
 * Unlike the WSRP 1.0 type, it has no registration, runtime or user context.
 */
package oasis.names.tc.wsrp.v1.types;

/** Stand-in for the WSRP 1.0 types of WSRP4J (not served by Maven Central): a performBlockingInteraction call. */
public class PerformBlockingInteraction {
    private PortletContext portletContext;
    private MarkupParams markupParams;
    private InteractionParams interactionParams;

    public PortletContext getPortletContext() {
        return portletContext;
    }

    public void setPortletContext(PortletContext portletContext) {
        this.portletContext = portletContext;
    }

    public MarkupParams getMarkupParams() {
        return markupParams;
    }

    public void setMarkupParams(MarkupParams markupParams) {
        this.markupParams = markupParams;
    }

    public InteractionParams getInteractionParams() {
        return interactionParams;
    }

    public void setInteractionParams(InteractionParams interactionParams) {
        this.interactionParams = interactionParams;
    }
}
