/*
 * Runs a thread that takes parsed message batches from WSProxyServer.receivedBuffers, blocking
 * while it is empty, and passes each message to the core WebSocket layer. A connect registers a
 * ClientProxyConnection, a message goes to the task processor, and a close notifies the task
 * processor and drops the client from both managers. Interrupting the thread ends the loop.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class WSProxyMessageHandler extends Thread
{
	ArrayBlockingQueue<ArrayList<ProxyMessage>> bufferQ = WSProxyServer.receivedBuffers;
	String incompletePreviousMessage;
	
	public void run()
	{
		try
		{
			while(true)
			{
				ArrayList<ProxyMessage> receivedBuffer = bufferQ.take();				
				processMessage(receivedBuffer);
			}
		}
		catch (InterruptedException e)
		{			
			return;
		}
	}

	/**
	 * Messages in a batch are handled in order, and any exception is swallowed and skips the rest
	 * of that batch. Closes and messages are ignored when getClientConnection returns null.
	 */
	void processMessage(ArrayList<ProxyMessage> msgObjs)
	{
		
		try
		{
			for(int i = 0; i < msgObjs.size(); i++)
			{
				ProxyMessage msgObj = msgObjs.get(i);
				switch(msgObj.getType())
				{
					case ProxyMessage.ACTION_ONCONNECT:
						ClientProxyConnection proxyConnection = new ClientProxyConnection(msgObj.getClientId());
						ClientConnectionManager.addClientConnection(proxyConnection);
						break;
					case ProxyMessage.ACTION_ONCLOSE:
						ClientProxyConnection proxyConnectionObj = (ClientProxyConnection)ClientConnectionManager.getClientConnection(msgObj.getClientId());
						if(proxyConnectionObj != null)
						{
							WSTaskProcessor.getTaskProcessor().connectionClosed(proxyConnectionObj);
							ClientConnectionManager.removeClientConnection(proxyConnectionObj.getConnectionId());
							WSProxyConnectionManager.getInstance().removeClientConnection(msgObj.getClientId());
						}
						
						break;
					case ProxyMessage.ACTION_ONMESSAGE:
						ClientProxyConnection senderConnection = (ClientProxyConnection)ClientConnectionManager.getClientConnection(msgObj.getClientId());
						if(senderConnection != null)
						{
							WSTaskProcessor.getTaskProcessor().processWebSocketRequest(senderConnection, msgObj.getMessage());
						}
						break;
				}
			}			
		}		
		catch(Exception e)
		{
			
		}
	}
	
	
}
