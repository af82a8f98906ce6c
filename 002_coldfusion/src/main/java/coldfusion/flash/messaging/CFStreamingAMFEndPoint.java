package coldfusion.flash.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.flash.messaging.io.amf.CFAMF3Output;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.NeoException;
import coldfusion.util.RuntimeWrapper;

import flex.management.runtime.messaging.endpoints.StreamingAMFEndpointControl;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.StreamingAMFEndpoint;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Streaming AMF end point used for ColdFusion's remoting. Sets up the
 *  RemotingContext and FusionContext for each request and for each batch
 *  of streamed messages.
 *
 */
public class CFStreamingAMFEndPoint extends StreamingAMFEndpoint
{
	/**
	 * Creates the endpoint without management capability.
	 */
	public CFStreamingAMFEndPoint()
	{
		this(false);
	}

	public CFStreamingAMFEndPoint(boolean enableManagement)
	{
		super(enableManagement);
	}
	
  /**
   * Filled in by initialize before super.initialize runs, using the same reader as CFAMFEndPoint.
   */
  private Map cfProperties;
  
  /**
   *  Initialize the endpoint with its properties.
   *
   * @param id the id of the endpoint, arbitrary
   * @param properties the properties describing this endpoint specified in
   *        the services-config.xml file.
   */
  public void initialize(String id, ConfigMap properties)
  {
      CFAMFEndPoint.registerPropertyProxies();
      cfProperties = CFAMFEndPoint.readCFProperties(properties);
      super.initialize(id, properties);
  }
  
  //Instantiate our own RemotingContext for the current request and attach it to the 
  //current Thread.
  public void service(HttpServletRequest req, HttpServletResponse res)
  {
    
    // Same setup as CFAMFEndPoint.service: a fresh RemotingContext built from cfProperties, then a
    // FusionContext.
    RemotingContext rContext = new RemotingContext();
    CFAMFEndPoint.initializeRemotingContext(cfProperties,rContext);
    FusionContext oldFusionContext = FusionContext.getCurrent();
    FusionContext fusionContext = null;
    try {
        fusionContext = ColdFusionPropertyProxy.setUpFusionContext("", rContext.isUseMappings(), rContext.isRemoteAccess());
    }
    catch(NeoException nex)
    {
        throw nex;
    }
    catch(Throwable ex)
    {
        throw new RuntimeWrapper(ex);
    }
    try
    {
      super.service(req,res);
    }
    finally
    {
        // Restores the caller's FusionContext only after this request's page context is finalized.
        // The RemotingContext is removed last.
        ORMUtils.closeAllSessions();
        ColdFusionPropertyProxy.finalizeSymbolTableAndPageContextForRequest(fusionContext); 
        FusionContext.setCurrent(oldFusionContext);
        RemotingContext.removeCurrent();
    }
    
  }

    /**
     * Loops over an <code>List</code> of messages, streaming it's each individual 
     * <code>Messages</code> after an AMF serialization step.
     * It is safe to pass an null <code>List</code> or empty <code>List</code>.
     * 
     * @param messages The messages to turn to AMF and stream as chunks.
     * @param os Streams messages to the <code>ServletOutputStream</code>.
     * @param response The HttpServletResponse used if the server needs to
     *                 send an error.
     *                 
     * @throws IOException if writing to the stream fails
     *  
     */
    protected void streamMessages(List messages, ServletOutputStream os, HttpServletResponse response)
        throws IOException
    {
        // Each batch gets its own RemotingContext and FusionContext, separate from any set up by
        // service. They are released in the finally below.
        RemotingContext rContext = new RemotingContext();
        CFAMFEndPoint.initializeRemotingContext(cfProperties, rContext);
        FusionContext oldFusionContext = FusionContext.getCurrent();
        FusionContext fusionContext = null;
        try {
            fusionContext = ColdFusionPropertyProxy.setUpFusionContext("", rContext.isUseMappings(),
                    rContext.isRemoteAccess());
        } catch (NeoException nex) {
            throw nex;
        } catch (Throwable ex) {
            throw new RuntimeWrapper(ex);
        }
        try {
            // Returning here still runs the finally, so the contexts just set up are released even
            // when nothing is sent.
            if ((messages == null) || (messages.isEmpty()))
                return;

            // Set once for the whole batch and cleared after the loop.
            TypeMarshallingContext.setTypeMarshaller(getTypeMarshaller());

            Iterator iter = messages.iterator();
            while (iter.hasNext()) {
                // A fresh output and buffer per message.
                CFAMF3Output amfOut = new CFAMF3Output(serializationContext);
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream dataOutStream = new DataOutputStream(outStream);
                amfOut.setOutputStream(dataOutStream);
                Message message = (Message) iter.next();

                // Performance info is added before writeObject, so it is part of the serialized
                // bytes.
                if (isRecordMessageSizes() || isRecordMessageTimes())
                    addPerformanceInfo(message);

                if (Log.isDebug())
                    log.debug("Endpoint with id '" + getId() + "' is streaming message: " + message);
                amfOut.writeObject(message);
                dataOutStream.flush();

                // The buffer was created for this message alone, so each chunk carries exactly one
                // serialized message.
                byte[] messageBytes = outStream.toByteArray();

                streamChunk(messageBytes, os, response);

                // The push count goes up once per streamed message, not once per batch.
                if (isManaged())
                    ((StreamingAMFEndpointControl) controller).incrementPushCount();
            }

            TypeMarshallingContext.setTypeMarshaller(null);
        }
        finally
        {
            // Uses CFAMFEndPoint.release, which also clears the SQL proxy before restoring the
            // caller's FusionContext.
            CFAMFEndPoint.release(fusionContext, oldFusionContext);
        }
    }

    
    protected String getDeserializerClassName()
    {
      return "coldfusion.flash.messaging.io.amf.CFAMFMessageDeserializer";
    }
    
    
    protected String getSerializerClassName()
    {
      return "coldfusion.flash.messaging.io.amf.CFAMFMessageSerializer";
    }
    
    protected String getSerializerJava15ClassName()
    {
      return "coldfusion.flash.messaging.io.amf.CFAMFMessageSerializer";
    }
}
