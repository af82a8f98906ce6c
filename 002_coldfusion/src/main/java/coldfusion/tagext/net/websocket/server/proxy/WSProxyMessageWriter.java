/*
 * Runs one thread that drains the shared outgoing queue and sends each framed message over a
 * pooled proxy connection. Sends happen on this thread and block it until the bytes are written,
 * so messages go out one at a time. A BUSY connection gets the message on its pending queue
 * instead.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.log.CFLogs;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

public class WSProxyMessageWriter
{
	private Thread writeMessageMonitor;
	private ConcurrentLinkedDeque<Object[]> messageQ;
	
	public WSProxyMessageWriter(ConcurrentLinkedDeque<Object[]> messageQ)
	{
		this.messageQ = messageQ;
		initializeWriteMessageMonitor();
	}

	private void initializeWriteMessageMonitor()
	{
		writeMessageMonitor = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						// The thread waits only when the queue is empty, checked under the monitor
						// that doWrite and close notify, so no wake-up is missed.
						synchronized(messageQ)
						{
							if(messageQ.isEmpty())
							{
								messageQ.wait();
							}
						}
						
						Object[] data;
						while ((data = messageQ.poll()) != null)
						{
							// doWrite adds at the tail and poll takes from the head, so messages go
							// out in queue order.
							writeMessage((String)data[0], (byte[])data[1], (String)data[2]);
						}
					}
				}
				catch (InterruptedException e)
				{
					return;
				}
			}

			// If the connection is DIRTY once its lock is held, neither branch runs and the
			// message is dropped without a log line. A null connection means the pool had nothing
			// usable.
			private void writeMessage(String clientId, byte[] msgBytes, String msg)
			{				
				ProxyConnection connection = WSProxyConnectionManager.getInstance().getConnection(clientId, msgBytes);				
				
				if(connection == null)
				{
					CFLogs.WEBSOCKETPROXY_LOG.info("Failed getting the connections from connectionpool.");					
					return;
				}

				synchronized(connection)
				{
					// Write to the connection.				
					if(connection.getState() == ProxyConnection.BUSY)
					{
						connection.addToClientsPendingMessages(new Object[]{msgBytes,msg});
						CFLogs.WEBSOCKETPROXY_LOG.info("Adding message to pending message queue from client. Message : " + msg + ". ConnectionId :" + connection.getConnectionId());
					}
					else if(connection.getState() == ProxyConnection.SELECTED || connection.getState() == ProxyConnection.IDLE)
					{
						// BUSY is set before the write so that other lookups see the connection as
						// taken. write then sets it back to IDLE, or to DIRTY on failure.
						connection.setState(ProxyConnection.BUSY);
						WSProxyConnectionManager.getInstance().updateClientMaps(clientId, connection);						
						CFLogs.WEBSOCKETPROXY_LOG.info("Writing message to proxy for client. Message : " + msg + ". ConnectionId :" + connection.getConnectionId());
						connection.write(ByteBuffer.wrap(msgBytes));
					}
				}
			}
		});
		writeMessageMonitor.start();
	}
	
	/**
	 * Empties the queue and wakes the thread, which finds the queue empty and waits again. The
	 * thread itself is not stopped.
	 */
	public void close()
	{
		messageQ.clear();
		synchronized(messageQ)
		{
			messageQ.notify();			
		}
	}
}
