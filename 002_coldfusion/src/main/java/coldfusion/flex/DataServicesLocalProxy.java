/*
 * Implements the data-services proxy interface in process by passing each of the five operations,
 * with its arguments unchanged, to the runtime's FlexAssemblerService and returning that service's
 * result.
 */
package coldfusion.flex;

import coldfusion.flex.rmi.DataServicesCFProxy;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class DataServicesLocalProxy implements DataServicesCFProxy
{
	private FlexAssemblerService assembler;

	public DataServicesLocalProxy()
	{
		// The runtime service must be a RuntimeServiceImpl for this cast. The assembler is looked
		// up once here, so a later replacement of it is not picked up.
		RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
		assembler = runtime.getFlexAssemblerService();
	}

	public List fill(String template, Object args[], Map config)
	            throws RemoteException
	{
		return assembler.fill(template, args, config);
	}

	public List sync(String template, List changes, Map config)
	            throws RemoteException
	{
		return assembler.sync(template, changes, config);
	}

	/**
	 * RemoteException comes from the interface; the assembler's get does not declare it.
	 */
	public Object get(String template, Map uid, Map config)
	            throws RemoteException
	{
		return assembler.get(template, uid, config);
	}

	public Integer count(String template, Object args[], Map config)
	            throws RemoteException
	{
		return assembler.count(template, args, config);
	}

	public boolean fillContains(String template, Object args[], Object item, Boolean isCreate, Map config)
	            throws RemoteException
	{
		return assembler.fillContains(template, args, item, isCreate, config);
	}
}
