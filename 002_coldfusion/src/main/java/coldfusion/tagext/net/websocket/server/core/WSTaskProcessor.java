/*
 * Entry point for inbound WebSocket text: it rejects empty or oversized frames, parses JSON into a
 * TokenMap and hands it to the shared ChannelRequestProcessor. Responses go back through
 * sendToken, which serializes the token, checks the same size limit and writes to the connection.
 * sendErrorToken and createResponse build the standard response token with code, msg, clientid, ns
 * and reqType fields.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelRequestProcessor;

import org.apache.log4j.Logger;

public class WSTaskProcessor
{
  private static WSTaskProcessor taskProcessor = new WSTaskProcessor();
  private static ChannelRequestProcessor channelProcessor = new ChannelRequestProcessor(taskProcessor);
  private static Logger exceptionLogger = Logger.getLogger(WSTaskProcessor.class);
  private static WebSocketService webSocketService = ServiceFactory.getWebsocketService();
  
  public static WSTaskProcessor getTaskProcessor()
  {
    return taskProcessor;
  }
  
  public WSTaskProcessor()
  {
    channelProcessor = new ChannelRequestProcessor(this);
  }
  
  public void processWebSocketRequest(AbstractClientConnection aClientConnection, String aData)
  {
    CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  request Data=" + aData);
    
    // Empty frames are ignored without any response.
    if (aData.length() < 1) {
      return;
    }
    // The limit is configured in kilobytes and compared against the character count, so a setting
    // of 64 allows up to 65536 characters.
    if (aData.length() > webSocketService.getMaxFrameSize() * 1024) {
      sendErrorToken(aClientConnection, null, 4001, "'Data being received exceeds the limit defined in the Administrator.");
      return;
    }
    // A non-object payload yields null tokens, which are still passed on to processToken.
    TokenMap tokens = JSONTokenizer.jsonStringToToken(aData);
    channelProcessor.processToken(aClientConnection, tokens);
  }
  
  public void connectionClosed(AbstractClientConnection aConnection)
  {
    CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  Connection is being closed");
    
    channelProcessor.connectorStopped(aConnection);
  }
  
  public static void sendToken(AbstractClientConnection aTarget, TokenMap aToken)
  {
    try
    {
      String data = JSONTokenizer.tokenToJSON(aToken);
      // If serialization failed, data is null and this check throws; the catch below then logs the
      // token instead of sending anything.
      if (data.length() > webSocketService.getMaxFrameSize() * 1024) {
        // The error reply goes back through sendToken; it carries only the error fields, so it is
        // much smaller than the original payload.
        sendErrorToken(aTarget, aToken, 4001, "'Data being sent exceeds the limit defined in the Administrator.'");
        return;
      }
      CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor: Response being sent to clinet=" + data);
      aTarget.writeData(data);
    }
    catch (Exception e)
    {
      exceptionLogger.error("Error while writting response back to client, Data=" + aToken.getMap().toString(), e);
    }
  }
  
  public static void sendErrorToken(AbstractClientConnection aClientConnection, TokenMap aInToken, int aErrCode, String aMessage)
  {
    // Echoes clientid, ns and the request type from the incoming token when one is given; with a
    // null token the connection id is used.
    TokenMap lResToken = createResponse(aClientConnection.getConnectionId(), aInToken);
    lResToken.setInteger("code", aErrCode);
    lResToken.put("msg", aMessage);
    CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  Error message is being sent to client status code=" + aErrCode + " and message=" + aMessage);
    sendToken(aClientConnection, lResToken);
  }
  
  public static TokenMap createResponse(String aClientId, TokenMap aInToken)
  {
    TokenMap responseToken = new TokenMap();
    
    String tokenId = null;
    
    String type = null;
    
    String lNS = null;
    if (aInToken != null)
    {
      tokenId = aInToken.getString("clientid");
      type = aInToken.getString("type");
      lNS = aInToken.getString("ns");
    }
    responseToken.setType("response");
    // Reads from the freshly created token, so code always starts as 0 and msg as "ok"; callers
    // overwrite them as sendErrorToken does.
    responseToken.setInteger("code", responseToken.getInteger("code", Integer.valueOf(0)).intValue());
    
    responseToken.setString("msg", responseToken.getString("msg", "ok"));
    // A clientid supplied in the request takes precedence over the connection's own id.
    if (tokenId != null) {
      responseToken.setString("clientid", tokenId);
    } else {
      responseToken.setString("clientid", aClientId);
    }
    if (lNS != null) {
      responseToken.setString("ns", lNS);
    }
    if (type != null) {
      responseToken.setString("reqType", type);
    }
    return responseToken;
  }
}
