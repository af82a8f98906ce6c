/*
 * Declares the RMI contract that cluster nodes call on each other to manage membership and run
 * forwarded WebSocket queries; each method can fail with RemoteException.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface WebSocketRemoteService extends Remote {
  void addPeer(PeerInfo peer) throws RemoteException;

  void removePeer(PeerInfo peer) throws RemoteException;

  List getPeers() throws RemoteException;

  int numPeers() throws RemoteException;

  Remote toStub() throws RemoteException;

  String getRemoteServerName() throws RemoteException;

  Object invoke(MethodInvocationData methodData) throws RemoteException;
}
