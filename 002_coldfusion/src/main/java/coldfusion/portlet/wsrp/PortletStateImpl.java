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

    public Element getAsElement(String[] names) {
        return null;
    }

    public PropertyList getAsPropertyList() {
        return new PropertyList();
    }

    public PropertyList getAsPropertylist(String[] names) {
        return new PropertyList();
    }

    public String getAsString() {
        return "";
    }

    public String getAsString(String[] names) {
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

    public void setAsElement(Element element) {
    }

    public void setAsPropertyList(PropertyList list) {
    }

    public void setAsString(String s) {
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
