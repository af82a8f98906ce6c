package coldfusion.portlet.wsrp;

import java.util.HashMap;

import oasis.names.tc.wsrp.v1.types.ModelDescription;
import oasis.names.tc.wsrp.v1.types.PropertyList;

import org.apache.wsrp4j.commons.producer.provider.interfaces.PortletState;
import org.w3c.dom.Element;

public class PortletStateImpl implements PortletState {
    private String portletHandle;
    private ModelDescription model;
    private HashMap props = new HashMap();

    public PortletStateImpl() {
    }

/////////////////////////////////////////////////////////////////////////////
//
// Implementation of the PortletState Interface
//
/////////////////////////////////////////////////////////////////////////////

    public Element getAsElement() {
        return null;
    }

    public Element getAsElement(String[] arg0) {
        return null;
    }

    public PropertyList getAsPropertyList() {
        return new PropertyList();
    }

    public PropertyList getAsPropertylist(String[] arg0) {
        return new PropertyList();
    }

    public String getAsString() {
        return "";
    }

    public String getAsString(String[] arg0) {
        return "";
    }

    public ModelDescription getModelDescription() {
        return new ModelDescription();
    }

    public String getPortletHandle() {
        return portletHandle;
    }

    public HashMap getPropertyMap() {
        return props;
    }

    public void setAsElement(Element arg0) {
    }

    public void setAsPropertyList(PropertyList arg0) {
    }

    public void setAsString(String arg0) {
    }

    public void setModelDescription(ModelDescription md) {
        model = md;
    }

    public void setPortletHandle(String handle) {
        portletHandle = handle;
    }

    public void setPropertyMap(HashMap properties) {
        props = properties;
    }
}
