package org.apache.wsrp4j.commons.producer.provider.interfaces;

/** Stand-in for WSRP4J (not served by Maven Central): a portlet the producer offers, known by its handle. */
public interface Portlet {
    String getPortletHandle();
}
