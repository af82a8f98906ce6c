/*
 * Remote interface the data services server calls over RMI. Every method declares RemoteException,
 * as RMI requires, and takes the assembler component's template name and a config map.
 */
package coldfusion.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * What the data services server calls over RMI on this server's Flex assembler: the operations of
 * an assembler component (fill, sync, get, count, fillContains).
 */
public interface DataServicesCFProxy extends Remote {

    List fill(String template, Object[] parameters, Map config) throws RemoteException;

    List sync(String template, List chunk, Map config) throws RemoteException;

    Object get(String template, Map parameters, Map config) throws RemoteException;

    Integer count(String template, Object[] parameters, Map config) throws RemoteException;

    /**
     * matchId is a boxed Boolean, so it can arrive as null.
     */
    boolean fillContains(String template, Object[] parameters, Object item, Boolean matchId, Map config) throws RemoteException;
}
