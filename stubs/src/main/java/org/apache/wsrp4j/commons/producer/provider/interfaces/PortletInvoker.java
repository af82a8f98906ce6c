package org.apache.wsrp4j.commons.producer.provider.interfaces;

import oasis.names.tc.wsrp.v1.types.BlockingInteractionResponse;
import oasis.names.tc.wsrp.v1.types.GetMarkup;
import oasis.names.tc.wsrp.v1.types.MarkupResponse;
import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;
import org.apache.wsrp4j.commons.exception.WSRPException;

/** Stand-in for WSRP4J (not served by Maven Central): the provider's part that runs a portlet for a WSRP call. */
public interface PortletInvoker {
    MarkupResponse invokeGetMarkup(GetMarkup markupRequest) throws WSRPException;

    BlockingInteractionResponse invokePerformBlockingInteraction(PerformBlockingInteraction actionRequest)
            throws WSRPException;
}
