/*
 * Implements the client scope service without any working client storage. Lifecycle calls and the
 * per-request persistence call return without doing anything. Each status, property, listener and
 * client-scope method throws ServiceFactory.ServiceNotAvailableException tagged "ClientScope".
 * Callers therefore learn that the service is absent only when they touch client variables or
 * service metadata, not when it is started or stopped.
 */
package coldfusion.runtime;

import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;

import java.util.Map;
import java.util.Properties;

/* Stand-in ClientScopeService: every lookup reports the service as not available */
public class DummyClientScopeServiceImpl implements ClientScopeService {

    /**
     * Empty, so the service can be started, stopped and restarted without error.
     */
    public void start() throws ServiceException {
    }

    public void stop() throws ServiceException {
    }

    public void restart() throws ServiceException {
    }

    // monitor related methods
    public int getStatus() {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public ServiceMetaData getMetaData() {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public Object getProperty(String name) {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public void setProperty(String name, Object value) {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public Map getResourceBundle() {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public void addServiceListener(ServiceListener listener) {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    // client scope related interfaces
    public ClientScope GetClientScope(NeoPageContext pageConext, ClientScopeKey key, Properties PersistSettings, String newCFID, String newCFToken) {
    	// Requests for a client scope, client ids or tokens fail here, so any page that uses
    	// client variables gets ServiceNotAvailableException.
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public int GetClientId(NeoPageContext pageConext) {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public String GetCFTOKEN() {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    /**
     * Returns quietly, unlike the other client-scope methods, so end-of-request persistence raises
     * no error.
     */
    public void PersistClientVariablesForRequest() {
    }

    public void UpdateGlobals(NeoPageContext pageConext, ClientScope clientScope) {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public String GetDefaultDSN() {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public boolean IsValidDSN(String dsn) {
    	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public Map getClientstores() {
	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public Map getSettings() {
	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }
    
    public void PurgeExpiredClients() {
	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public void removeRenewedClientStores() {
	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }

    public boolean isUUIDEnabled() {
	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
        
    }

    public void setUUIDEnabled(boolean flag) {
	throw new ServiceFactory.ServiceNotAvailableException("ClientScope");
    }
}
