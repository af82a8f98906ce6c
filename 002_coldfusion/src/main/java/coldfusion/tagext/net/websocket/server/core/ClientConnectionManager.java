/*
 * Process-wide registry mapping connection ids to live connections.
 */
package coldfusion.tagext.net.websocket.server.core;

import java.util.Hashtable;
import java.util.Map;

public class ClientConnectionManager
{
  /**
   * Hashtable synchronizes each call and rejects null keys, so a connection with a null id cannot
   * be added; adding a duplicate id replaces the earlier connection.
   */
  private static final Map<String, AbstractClientConnection> clientConnectionMap = new Hashtable();
  
  public static Map getConnections()
  {
    return clientConnectionMap;
  }
  
  public static void addClientConnection(AbstractClientConnection aClientConnection)
  {
    clientConnectionMap.put(aClientConnection.getConnectionId(), aClientConnection);
  }
  
  public static AbstractClientConnection getClientConnection(String aId)
  {
    return clientConnectionMap.get(aId);
  }
  
  public static void removeClientConnection(String aId)
  {
    clientConnectionMap.remove(aId);
  }
}
