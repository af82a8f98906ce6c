package coldfusion.flash.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.ColdFusionPropertyProxy;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.orm.ORMUtils;
import coldfusion.runtime.NeoException;
import coldfusion.util.RuntimeWrapper;

import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.endpoints.RTMPTProtocolHandler;
import flex.messaging.socketserver.Connection;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Subclass of RTMPTProtocolHandler that associates RemotingContext, FusionContext and PageContext with each incoming request.
 * 
 */
public class CFRTMPTProtocolHandler extends RTMPTProtocolHandler {

    /**
     * Passed on from CFRTMPProtocolHandler when a connection switches to RTMPT, so both handlers
     * apply the same ColdFusion settings.
     */
    private Map cfProperties;

    /**
     * Create a CFRTMPTProtocolHandler
     * 
     * @param connection
     *            the new connection
     * @param endpoint
     *            The RTMP endpoint that is in charge of routing the request
     * @param httpProtocolSettings
     *            the HTTP protocol settings
     * @param cfProperties
     *            the ColdFusion specific endpoint properties
     */
    public CFRTMPTProtocolHandler(Connection connection, RTMPEndpoint endpoint, HttpProtocolSettings httpProtocolSettings, Map cfProperties) {
        super(connection, endpoint, httpProtocolSettings);
        this.cfProperties = cfProperties;
    }

    /**
     * Per-read setup and teardown mirror CFRTMPProtocolHandler.doRead. The finally block resets
     * the thread's contexts even when super.doRead throws.
     */
    public void doRead(ByteBuffer input) {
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

}
