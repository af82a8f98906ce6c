package org.apache.wsrp4j.commons.producer.provider.interfaces;

import java.util.HashMap;

import oasis.names.tc.wsrp.v1.types.ModelDescription;
import oasis.names.tc.wsrp.v1.types.PropertyList;
import org.w3c.dom.Element;

/** Stand-in for WSRP4J (not served by Maven Central): the persistent properties of one portlet. */
public interface PortletState {
    Element getAsElement();

    Element getAsElement(String[] names);

    PropertyList getAsPropertyList();

    PropertyList getAsPropertylist(String[] names);

    String getAsString();

    String getAsString(String[] names);

    ModelDescription getModelDescription();

    String getPortletHandle();

    HashMap getPropertyMap();

    void setAsElement(Element element);

    void setAsPropertyList(PropertyList list);

    void setAsString(String s);

    void setModelDescription(ModelDescription md);

    void setPortletHandle(String handle);

    void setPropertyMap(HashMap properties);
}
