/*
 * Holds the process-wide pool of proxy connections in static fields behind a singleton: which
 * client id is routed over which connection, how many clients each connection carries, and the
 * outgoing message queue. doWrite frames and queues a message and wakes WSProxyMessageWriter,
 * whose thread later calls getConnection and updateClientMaps. The reader calls resetClientIds and
 * removeClientConnection when a connection ends.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class WSProxyConnectionManager
{
	private static WSProxyConnectionManager connectionMgrInstance = new WSProxyConnectionManager();
	private static ConcurrentLinkedDeque<ProxyConnection> clientConnections = new ConcurrentLinkedDeque<ProxyConnection>();
	private static ConcurrentLinkedDeque<Object []> messageQ = new ConcurrentLinkedDeque<Object []>();	
	private static WSProxyMessageWriter messageWriter = new WSProxyMessageWriter(messageQ);
	private static ConcurrentHashMap<String, ProxyConnection> clientIdMap = new ConcurrentHashMap<String, ProxyConnection>();
	private static ConcurrentHashMap<ProxyConnection, Integer> clientSizeMap = new ConcurrentHashMap<ProxyConnection, Integer>();
	private static AtomicInteger activeConnectionCount = new AtomicInteger();
	
	public static WSProxyConnectionManager getInstance()
	{
		return connectionMgrInstance;
	}
	
	void addClientConnection(ProxyConnection connection)
	{
		clientConnections.add(connection);
		clientSizeMap.put(connection, 0);
		activeConnectionCount.incrementAndGet();
	}
	
	/**
	 * When the last proxy connection goes, each non-null registered client connection is reported
	 * closed to the task processor. The cast requires all of them to be ClientProxyConnection.
	 */
	void removeClientConnection(ProxyConnection connection)
	{
		clientConnections.remove(connection);
		clientSizeMap.remove(connection);
		activeConnectionCount.decrementAndGet();
		
		if(activeConnectionCount.intValue() == 0)
		{
			Map connections = ClientConnectionManager.getConnections();
			Iterator it = connections.values().iterator();
			while(it.hasNext())
			{
				ClientProxyConnection conn = (ClientProxyConnection)it.next();
				if(conn != null)
				{
					WSTaskProcessor.getTaskProcessor().connectionClosed(conn);
				}
			}
		}
	}
	
	/**
	 * Lookup order: the client's existing connection unless it is DIRTY; otherwise the
	 * least-loaded non-DIRTY connection, which becomes the client's and has its count raised by
	 * one; otherwise the first IDLE connection, switched to SELECTED under its lock; otherwise
	 * null.
	 */
	public ProxyConnection getConnection(String clientId, byte[] msgBytes)
	{
		ProxyConnection conn = clientIdMap.get(clientId);
		if(conn != null && conn.getState() != ProxyConnection.DIRTY) return conn;
		
		conn = getConnectionWithLeastClients();
		if(conn != null && conn.getState() != ProxyConnection.DIRTY)
		{
			try
			{
				clientIdMap.put(clientId, conn);
				int clients = clientSizeMap.get(conn).intValue();
				clientSizeMap.put(conn, ++clients);
				return conn;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		Iterator<ProxyConnection> it = clientConnections.iterator();
		
		while(it.hasNext())
		{
			conn = it.next();
			// Locking the connection makes the IDLE check and the SELECTED update a single step
			// relative to the writer, which locks the same object.
			synchronized(conn)
			{
				if(conn.getState() == ProxyConnection.IDLE)
				{
					conn.setState(ProxyConnection.SELECTED);
					return conn;
				}
			}
		}
		return null;
	}
	
	/**
	 * Records the client's connection. A connection with no count entry, such as one removed by
	 * resetClientIds, gets a count of 0.
	 */
	void updateClientMaps(String clientId, ProxyConnection conn)
	{
		clientIdMap.put(clientId, conn);
		Integer clients = clientSizeMap.get(conn);
		
		if(clients == null)
		{
			clients = new Integer(0);
			clientSizeMap.put(conn, clients);
		}		
		else	
		{
			clients++;
		}
	}
	
	/**
	 * Picks the non-DIRTY connection with the smallest count, keeping the first one found on ties
	 * in the map's unspecified order. Counts A=2, B=0 (DIRTY), C=1 give C.
	 */
	private ProxyConnection getConnectionWithLeastClients()
	{
		Iterator<Map.Entry<ProxyConnection, Integer>> it = clientSizeMap.entrySet().iterator();
		ProxyConnection conn = null;
		int clients, minSize = Integer.MAX_VALUE;
		ProxyConnection tmpConn;
		
		while(it.hasNext())
		{
			Map.Entry<ProxyConnection, Integer> elem = it.next();
			tmpConn = elem.getKey();
			clients = elem.getValue().intValue();
			
			if(tmpConn.getState() != ProxyConnection.DIRTY)
			{
				if(clients < minSize)
				{
					conn = elem.getKey();
					minSize = clients;
				}
			}
		}
		return conn;
	}
	
	/**
	 * Writes value big-endian into four bytes: 300 gives 0, 0, 1, 44.
	 */
	private static byte[] convertMessageLengthToBytes(int value)
	{
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++)
		{
			int offset = (b.length - 1 - i) * 8;
			b[i] = (byte) ((value >>> offset) & 0xFF);
		}
		
		return b;
	}
	
	public Object doWrite(String clientId, String msg)
	{
		try
		{
			// The prefix counts the chars of msg, not its UTF-8 bytes, matching how
			// ProxyMessageProcessor reads frames: hello becomes 5;hello.
			msg = String.valueOf(msg.length()) + ";" + msg;
			byte[] msgBytes = new byte[msg.getBytes("UTF-8").length];
			System.arraycopy(msg.getBytes("UTF-8"), 0, msgBytes, 0, msg.getBytes("UTF-8").length);
			messageQ.add(new Object[]{clientId, msgBytes, msg});
			// notify must run while holding the monitor that the writer thread waits on.
			synchronized(messageQ)
			{
				messageQ.notify();			
			}			
		}
		catch (UnsupportedEncodingException e)
		{
			
		}
		
		return null;
	}
	
	public void shutdown()
	{
		messageWriter.close();
		Iterator<ProxyConnection> it = clientConnections.iterator();
		while(it.hasNext())
		{
			ProxyConnection conn = it.next();
			conn.shutdown();
		}
	}

	public void resetClientIds(ProxyConnection connection)
	{
		// values().remove drops a single mapping whose value is this connection.
		clientIdMap.values().remove(connection);
		clientSizeMap.remove(connection);		
	}

	public void removeClientConnection(String clientId)
	{
		clientIdMap.remove(clientId);
	}
	
}
