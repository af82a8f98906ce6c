/*
 * Keeps one process-wide RMI registry for the Flex assembler, created or found on the first
 * startRegistry call and then held in a static field.
 */
package coldfusion.flex.rmi;

import coldfusion.server.ServiceException;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * The RMI registry in which the Flex assembler is bound for the data services server: on the port
 * of the system property coldfusion.flex.rmiport (the RMI default, 1099, when unset), started by
 * this server unless one already answers there.
 */
public final class DataServicesRMIRegistry {

    private static Registry registry;

    private DataServicesRMIRegistry() {
    }

    public static int getDefaultPort() {
        // Integer.getInteger also falls back to 1099 when the property is set but is not a number.
        return Integer.getInteger("coldfusion.flex.rmiport", Registry.REGISTRY_PORT).intValue();
    }

    public static synchronized void startRegistry() throws ServiceException {
        // Later calls return at once, and synchronized keeps two threads from both creating a
        // registry.
        if (registry != null) {
            return;
        }
        try {
            try {
                registry = LocateRegistry.createRegistry(getDefaultPort());
            } catch (RemoteException portTaken) {
                Registry running = LocateRegistry.getRegistry(getDefaultPort());
                // getRegistry only builds a reference without connecting, so list() makes a real
                // call to prove a registry answers. If it fails, a ServiceException follows.
                running.list();
                registry = running;
            }
        } catch (RemoteException e) {
            throw new ServiceException(e);
        }
    }
}
