package coldfusion.flash.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.NeoException;
import coldfusion.util.RuntimeWrapper;

import flex.messaging.MessageBroker;
import flex.messaging.endpoints.HttpProtocolHandler;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.socketserver.Connection;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 *  Adobe ColdFusion Customizations to the HttpProtocolHandler that takes in a connection and associates FusionContext, PageContext and a CFC RemotingContext
 *  for the current request and attaches it to our listener that finally services the request.
 */
public class CFHttpProtocolHandler extends HttpProtocolHandler {
    
    /**
     * The map comes from CFAMFEndPoint.readCFProperties. It is read on every doRead and never
     * modified here.
     */
    private Map cfProperties;

    
    /**
     *  Create a CFHttpProtocolHandler.  
     *  
     * @param connection the new connection
     * @param broker The MessageBroker that is in charge of routing the request
     * @param httpProtocolSettings the HTTP protocol settings
     * @param cfProperties the ColdFusion specific endpoint properties
     */
    public CFHttpProtocolHandler(Connection connection,
            MessageBroker broker,
            HttpProtocolSettings httpProtocolSettings,
            Map cfProperties)
    {
        super(connection, broker, httpProtocolSettings);
        this.cfProperties = cfProperties;
    }
    
    /**
     * Each read builds a fresh RemotingContext and FusionContext, as CFAMFEndPoint.service does.
     * Settings and contexts from an earlier read on this connection do not carry over.
     */
    public void doRead(ByteBuffer input)
    {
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
            // The old FusionContext is restored only after this request's page context is
            // finalized, and the RemotingContext is removed last. The finally runs even if
            // super.doRead throws.
            ORMUtils.closeAllSessions();
            ColdFusionPropertyProxy.finalizeSymbolTableAndPageContextForRequest(fusionContext);
            FusionContext.setCurrent(oldFusionContext);
            RemotingContext.removeCurrent();
        }
        
    }
 
}
