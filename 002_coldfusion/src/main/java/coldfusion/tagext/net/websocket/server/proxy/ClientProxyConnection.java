/*
 * Represents a client connected through the WebSocket proxy: it records the id and connect time,
 * and each write is wrapped as an ONSEND body and queued on the shared manager for the writer
 * thread.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.runtime.OleDateTime;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;

public class ClientProxyConnection extends AbstractClientConnection
{
	public ClientProxyConnection(String clientId)
	{
		setConnectionId(clientId);
		connectionTime = new OleDateTime(System.currentTimeMillis());
		populateConnectionInfo();
	}
	
	@Override
	public void writeData(Object aDataPacket)
	{
		WSProxyConnectionManager.getInstance().doWrite(connectionId, ProxyMessageProcessor.constructSendMessage(connectionId, aDataPacket.toString()));
	}

	
	@Override
	public Object writeDataAsync(Object aDataPacket)
	{
		// Returns doWrite's result, which is null, once the message is queued, not once it has
		// been sent.
		return WSProxyConnectionManager.getInstance().doWrite(connectionId, ProxyMessageProcessor.constructSendMessage(connectionId, aDataPacket.toString()));
	}
}
