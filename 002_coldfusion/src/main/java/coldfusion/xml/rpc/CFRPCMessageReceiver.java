/*
 * Axis2 RPC receiver that first runs the standard business logic and then writes the queued
 * ResponseHeaders into the outgoing SOAP header. XML values are converted to Axiom elements and
 * added as children. Other values become text header blocks carrying their mustUnderstand flag.
 * Any failure while adding headers becomes UnknownErrorException, and the ResponseHeaders instance
 * is destroyed once the headers are handled.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.SOAPFunc;
import coldfusion.xml.XmlNodeList;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.rpc.receivers.RPCMessageReceiver;
import org.apache.axis2.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CFRPCMessageReceiver extends RPCMessageReceiver {

    /**
     * Invokes the business logic and then adds the pending response headers
     * to the outgoing SOAP envelope.
     */
    @Override
    public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
        // Runs before the headers are read, so headers queued during the component call are
        // included in the response.
        super.invokeBusinessLogic(inMessage, outMessage);
        ResponseHeaders instance = ResponseHeaders.getInstance();
        try {
          List<ResponseHeader> responseHeaders = instance.getResponseHeaders();
          if(null != responseHeaders && responseHeaders.size() > 0 ) {
           SOAPEnvelope envelope = outMessage.getEnvelope();
            SOAPHeader header = envelope.getHeader();
            for(ResponseHeader responseHeader: responseHeaders) {
              // Looks the namespace up by URI only; if it is not yet declared it is declared with
              // an empty prefix.
              OMNamespace namespace = header.findNamespace(responseHeader.getHeaderNamespace(),null);
              if (null == namespace) {
                namespace = header.declareNamespace(responseHeader.getHeaderNamespace(), "");
              }
              Object headerValue = responseHeader.getHeaderValue();
              if( headerValue instanceof XmlNodeList) {
                Node n = ((XmlNodeList)headerValue).getFirstNode();
                // A whole document is replaced by its root element; any node that is not an
                // element is refused with XmlNotAnElementException.
                if (n instanceof Document) {
                  n = ((Document) n).getDocumentElement();
                }
                if (! (n instanceof Element)) {
                  throw new SOAPFunc.XmlNotAnElementException();
                }
                OMElement om = XMLUtils.toOM( (Element) n );
                header.addChild(om);
              } else {
                SOAPHeaderBlock headerBlock = header.addHeaderBlock(responseHeader.getHeaderName(),namespace);
                headerBlock.setText(String.valueOf(headerValue));
                headerBlock.setMustUnderstand(responseHeader.isMustUnderstand());
              }
            }
          }
        } catch (Exception e) {
          throw new SOAPFunc.UnknownErrorException(e.toString());
        } finally {
          // Runs whether or not adding the headers succeeds.
          instance.destroy();
        }
    }

}
