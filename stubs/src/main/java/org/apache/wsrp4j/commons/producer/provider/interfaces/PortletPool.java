package org.apache.wsrp4j.commons.producer.provider.interfaces;

import java.util.Iterator;

import org.apache.wsrp4j.commons.exception.WSRPException;

/** Stand-in for WSRP4J (not served by Maven Central): the producer's portlets by handle. */
public interface PortletPool {
    Portlet clone(String portletHandle) throws WSRPException;

    Iterator getAllProducerOfferedPortlets();

    Iterator getAllConsumerConfiguredPortlets();

    Portlet get(String portletHandle) throws WSRPException;

    boolean destroy(String portletHandle) throws WSRPException;

    Iterator destroySeveral(Iterator portletHandles);

    void destroyAll();
}
