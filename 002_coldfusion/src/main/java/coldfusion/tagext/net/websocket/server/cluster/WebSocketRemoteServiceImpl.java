/*
 * Serves the RMI calls that peers make on this node. Each call is delegated to the singleton
 * WebSocketClusterManager or to WebSocketUtil. toStub exports the object once and returns the
 * stub, which the manager binds in the registry for other nodes to look up. invoke unpacks a
 * MethodInvocationData and returns whatever the chosen local operation produces, sending it back
 * to the calling node.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.util.RB;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import org.apache.log4j.Logger;

public class WebSocketRemoteServiceImpl implements WebSocketRemoteService
{
  /**
   * Resolved when the object is constructed, so it is the same manager whose
   * initializeClusterSetting creates this object.
   */
  private transient WebSocketClusterManager clusterManager = WebSocketClusterManager.getInstance();
  private WebSocketRemoteService localStub;
  private static Logger logger = Logger.getLogger(WebSocketRemoteServiceImpl.class);

  public void addPeer(PeerInfo peer)
  {
    // The boolean from onAddPeer is dropped, and no acknowledgement is sent back, which ends the
    // join exchange on this side.
    this.clusterManager.onAddPeer(peer);
  }

  public int numPeers() throws RemoteException
  {
    // The count includes the local node's own entry.
    return this.clusterManager.getPeers().size();
  }

  public void removePeer(PeerInfo peer)
  {
    this.clusterManager.onRemovePeer(peer);
  }

  public WebSocketRemoteService toStub()
  {
    // The object is exported at most once; later calls return the cached stub. If the export
    // failed, this returns null and the next call tries again.
    if (this.localStub == null) {
      try {
        this.localStub = ((WebSocketRemoteService)UnicastRemoteObject.exportObject(this));
      } catch (NoSuchObjectException nse) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "StubExportFailedError", nse.getMessage()), nse);
      } catch (Exception e) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "StubExportFailedError", e.getMessage()), e);
      }
    }
    return this.localStub;
  }

  public String getRemoteServerName()
    throws RemoteException
  {
    return this.clusterManager.getLocalPeerInfo().getNodeName();
  }

  public Object invoke(MethodInvocationData methodData)
    throws RemoteException
  {
    // A null argument is reported to the caller as a RemoteException rather than a
    // NullPointerException.
    if (methodData == null) {
      throw new RemoteException("Method arguments passed are null");
    }
    // The numeric method type picks the local WebSocketUtil operation, and every case passes false
    // as its last argument.
    switch (methodData.getMethodType()) {
    case 1:
      try {
        WebSocketUtil.publishMessage_Remote(methodData.getAppName(), methodData.getChannelName(), methodData.getMessageToPublish(), methodData.getFilterCriteria(), false);
      } catch (ApplicationException e) {
        // The ApplicationException is wrapped as the cause, which is how callRemoteNodesSync
        // recognizes a missing channel on the calling side.
        throw new RemoteException("Error publishing message on remote node", e);
      }
      // publish returns no result
      return null;
    case 2:
      try {
        return WebSocketUtil.getAllClients(methodData.getAppName(), methodData.getChannelName(), false);
      } catch (ApplicationException e) {
        throw new RemoteException("Error invoking getAllChannels on remote node", e);
      }
    case 3:
      try {
        return WebSocketUtil.getAllChannels(methodData.getAppName(), methodData.getChannelName(), false);
      } catch (ApplicationException e) {
        throw new RemoteException("Error invoking getAllClients on remote node", e);
      }
    case 4:
      try {
        return WebSocketUtil.getSubscriberCount(methodData.getAppName(), methodData.getChannelName(), false);
      }
      catch (ApplicationException e) {
        throw new RemoteException("Error invoking getSubscriberCount on remote node", e);
      }
    }
    // An unknown method type returns null, which the async delegates on the calling node then cast
    // as a List or an Integer.
    System.out.println("Method name passed is invalid.");
    return null;
  }

  public List getPeers()
    throws RemoteException
  {
    return this.clusterManager.getPeers();
  }
}
