package coldfusion.flash.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.NeoException;
import coldfusion.util.RuntimeWrapper;

import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.endpoints.RTMPProtocolHandler;
import flex.messaging.endpoints.RTMPTProtocolHandler;
import flex.messaging.socketserver.Connection;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 *  Subclass of the RTMPProtocolHandler so that we can include callbacks for RemotingContext, FusionContext and PageContext
 *  on each incoming request
 *
 */
public class CFRTMPProtocolHandler extends RTMPProtocolHandler {

    /**
     * The map comes from CFAMFEndPoint.readCFProperties. It is also handed to any
     * CFRTMPTProtocolHandler created for this connection.
     */
    private Map cfProperties;
    
	/**
	 *  Create an RTMPProtocolHandler
	 *
	 * @param conn the connection of the RTMP channel
	 * @param endpoint the endpoint that received the connection
	 * @param cfProperties the ColdFusion specific endpoint properties
	 */
	public CFRTMPProtocolHandler(Connection conn, RTMPEndpoint endpoint, Map cfProperties)
	{
	    super(conn, endpoint);
        this.cfProperties = cfProperties;
	}

	/**
	 * Process data from the network
	 * @param input contains data to be processed
	 */
	public void doRead(ByteBuffer input)
	{
		// Each read gets its own contexts, set up and torn down in the same order as
		// CFAMFEndPoint.service.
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
            super.doRead(input);
        } finally {
            ORMUtils.closeAllSessions();
            ColdFusionPropertyProxy.finalizeSymbolTableAndPageContextForRequest(fusionContext);
            FusionContext.setCurrent(oldFusionContext);
            RemotingContext.removeCurrent();

        }
	}
    
    /**
     * Hands data that is not RTMP (first byte neither 0 nor 3) to a CFRTMPTProtocolHandler
     * on the same connection; everything else goes to the default sniffing.
     * @param input the data received on the connection
     * @return false when the data was handed to the RTMPT handler
     */   
    protected boolean sniffRTMPProtocol(ByteBuffer input)
    {
        // The absolute get reads the first byte without moving the position, so the buffer must
        // hold at least one byte. Rewinding to 0 lets whichever handler takes over read from the
        // start.
        byte version = input.get(0);
        input.position(0);
        // Data whose first byte is neither 0 nor 3 is treated as RTMPT, which is RTMP tunnelled
        // over HTTP.
        if(version != 0 && version != 3)
        {
            // Not RTMP, so the request goes via RTMPT. Use CFRTMPTProtocolHandler in that case.
            HttpProtocolSettings httpProtocolSettings = (HttpProtocolSettings)
                    endpoint.getSocketServer().getProtocolSettings("http");
            if (httpProtocolSettings == null) {
                // create one with the defaults
                httpProtocolSettings = new HttpProtocolSettings();
            }            
            // allow request bodies of up to 10 MB
            httpProtocolSettings.setMaxRequestBodySize(10485760);
            RTMPTProtocolHandler rtmptProtocolHandler = new CFRTMPTProtocolHandler(connection, endpoint, httpProtocolSettings, cfProperties);
            // Once the handler on the connection is replaced, later reads go straight to the RTMPT
            // handler. The doRead call then passes it the bytes already received.
            connection.setProtocolHandler(rtmptProtocolHandler);
            rtmptProtocolHandler.doRead(input);
            return false;
            
        }
        return super.sniffRTMPProtocol(input);
    }

}
