/*
 * Checks that a SOAP header added through Axis2ServiceProxy with mustUnderstand set appears
 * exactly once, and with that flag, in a request envelope.
 */
package coldfusion.xml.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.junit.jupiter.api.Test;

/** The request headers an Axis 2 web service object adds to its calls. */
class Axis2ServiceProxyTest {

    @Test
    void mustUnderstandHeaderIsSentOnce() throws Exception {
        // An empty Stub holding a new ServiceClient is enough for the proxy to add headers to.
        Stub stub = new Stub() {};
        stub._setServiceClient(new ServiceClient());
        new Axis2ServiceProxy(stub, null, null).addSOAPRequestHeader("http://example.com/h", "token", "abc", true);
        SOAPEnvelope envelope = OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
        stub._getServiceClient().addHeadersToEnvelope(envelope);
        int count = 0;
        // Counts the header's child elements: exactly one is expected although the header was
        // added with mustUnderstand true.
        for (Iterator i = envelope.getHeader().getChildElements(); i.hasNext(); i.next())
            count++;
        assertEquals(1, count);
        // In a SOAP 1.1 envelope the flag is written as mustUnderstand="1".
        assertTrue(envelope.getHeader().toString().contains("mustUnderstand=\"1\""), envelope.getHeader().toString());
    }
}
