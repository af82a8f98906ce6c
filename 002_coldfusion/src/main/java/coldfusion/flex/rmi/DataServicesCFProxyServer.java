/*
 * Exposes chart-independent data operations (fill, sync, get, count, fillContains) over Java RMI
 * and hands each call to a FlexAssemblerService. The two create factories export the object either
 * on default sockets or on SSL sockets built from a keystore. Every remote method first runs
 * checkPermissions, which asks the service whether the calling host is allowed, and only then
 * delegates with the arguments unchanged.
 */
package coldfusion.flex.rmi;

import coldfusion.flex.FlexAssemblerService;

import flex.messaging.MessageException;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

public class DataServicesCFProxyServer extends UnicastRemoteObject implements DataServicesCFProxy
{

	/**
	 * Service that performs the real work and decides which client hosts may call in; set once at
	 * construction.
	 */
	private FlexAssemblerService	handle;

	public static DataServicesCFProxyServer create(FlexAssemblerService h) throws RemoteException
	{
		return new DataServicesCFProxyServer(h);
	}

	/**
	 * Exports over SSL: the server socket factory is built from the given keystore file and
	 * password, and the client gets the matching SSL client factory.
	 */
	public static DataServicesCFProxyServer create(FlexAssemblerService h, String keystoreFile, char[] keystorePassword) throws RemoteException
	{
		return new DataServicesCFProxyServer( h, new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory(keystoreFile, keystorePassword, null, null) );
	}
	
	private DataServicesCFProxyServer(FlexAssemblerService h) throws RemoteException
	{
		super();
		handle = h;
	}

	private DataServicesCFProxyServer(FlexAssemblerService h, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException
	{
		// Port 0 lets RMI pick any free port for the export.
		super( 0, csf, ssf );
		handle = h;
	}

	public List fill(String template, Object[] parameters, Map config) throws RemoteException
	{
		checkPermissions();

		return handle.fill(template, parameters, config);
	}

	public List sync(String template, List chunk, Map config) throws RemoteException
	{
		checkPermissions();

		return handle.sync(template, chunk, config);
	}

	public Object get(String template, Map parameters, Map config) throws RemoteException
	{
		checkPermissions();

		return handle.get(template, parameters, config);
	}

	public Integer count(String template, Object[] parameters, Map config) throws RemoteException
	{
		checkPermissions();

		return handle.count(template, parameters, config);
	}

	public boolean fillContains(String template, Object[] parameters, Object item, Boolean matchId, Map config) throws RemoteException
	{
		checkPermissions();

		return handle.fillContains(template, parameters, item, matchId, config);
	}
	
	/**
	 * getClientHost only works on a thread that is serving a remote call; outside one it throws
	 * ServerNotActiveException, which is treated the same as a rejected host.
	 */
	private void checkPermissions() throws MessageException
	{
		try
		{
			String host = getClientHost();

			if (!handle.verifyHost(host))
				throw new MessageException("Permission denied");
		}
		catch (ServerNotActiveException e)
		{
			throw new MessageException("Permission denied");
		}
	}
}
