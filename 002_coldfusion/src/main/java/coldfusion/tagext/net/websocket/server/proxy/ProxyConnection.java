/*
 * Wraps one asynchronous socket channel to the proxy, with a state flag that the manager and the
 * writer use to pick and lock connections. Writes block the calling thread on the channel's Future
 * until the whole buffer is sent, then set IDLE, or DIRTY on error. Reads are started by
 * WSProxyMessageReader with its own completion handler.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.log.CFLogs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyConnection
{
	/**
	 * SELECTED marks an IDLE connection reserved by getConnection, and BUSY is set just before a
	 * write. The lookups in WSProxyConnectionManager skip DIRTY connections.
	 */
	public static final int IDLE = 0,BUSY = 1, SELECTED = 2, DIRTY = -1;
	private AsynchronousSocketChannel connectionObj;
	private int connectionId;
	private Queue<Object[]> pendingMsgsFromClient;
	private AtomicInteger state;
	
	public ProxyConnection(AsynchronousSocketChannel connection)
	{	
		this.connectionObj = connection;
		this.pendingMsgsFromClient = new ArrayDeque<Object[]>();
		state = new AtomicInteger(IDLE);
		Random rand = new Random();
		// Ids fall in 0..999 and are not checked for uniqueness, so two connections can draw the
		// same id. The writer prints it in its log lines.
		connectionId = rand.nextInt(1000);
	}
	
	
	public void setState(int state)
	{
		this.state.set(state);
	}
	
	public int getState()
	{
		return this.state.get();
	}

	boolean isOpen()
	{
		return connectionObj.isOpen();
	}
	

	void write(ByteBuffer buffer)
	{
		Future writeResult = connectionObj.write(buffer);
		try 
		{
			writeResult.get();
			// A single channel write may send only part of the buffer, so writes repeat until no
			// bytes remain, and each one is awaited before the next.
			while (buffer.hasRemaining())
			{
				writeResult = connectionObj.write(buffer);
				writeResult.get();
			}
			CFLogs.WEBSOCKETPROXY_LOG.info("Write Complete.");
	        setState(IDLE);
		} 
		catch(InterruptedException e)
		{
			CFLogs.WEBSOCKETPROXY_LOG.info("Write operation is interrupted.");
    		// An interrupted wait can leave the write in progress or bytes unsent, so only a
    		// finished write of the whole buffer puts the connection back to IDLE.
    		if (writeResult.isDone() && !buffer.hasRemaining())
	        {
    			setState(IDLE);
	        }
	        else
	        {
	        	setState(DIRTY);
	        }
	        
		} 
		catch (ExecutionException e)
		{
			CFLogs.WEBSOCKETPROXY_LOG.info("Error occurred while writing message to proxy.");
			setState(DIRTY);
		} 
	}
	
	void addToClientsPendingMessages(Object[] msg)
	{
		this.pendingMsgsFromClient.add(msg);
	}
	
	Object[] getClientPendingMessage()
	{
		return this.pendingMsgsFromClient.poll();
	}
	
	public void shutdown()
	{
		try
		{
			this.connectionObj.close();				
		}
		catch(IOException e)
		{
			
		}
	}
	
	public void read(ByteBuffer readBuffer, CompletionHandler handler)
	{
		this.connectionObj.read(readBuffer, null, handler);
		
	}

	public int getConnectionId()
	{
		return connectionId;
	}

}
