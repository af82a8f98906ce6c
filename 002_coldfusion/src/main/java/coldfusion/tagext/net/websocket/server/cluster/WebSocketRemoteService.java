package coldfusion.tagext.net.websocket.server.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public abstract interface WebSocketRemoteService extends Remote {
  public abstract void addPeer(PeerInfo peer) throws RemoteException;

  public abstract void removePeer(PeerInfo peer) throws RemoteException;

  public abstract List getPeers() throws RemoteException;

  public abstract int numPeers() throws RemoteException;

  public abstract Remote toStub() throws RemoteException;

  public abstract String getRemoteServerName() throws RemoteException;

  public abstract Object invoke(MethodInvocationData methodData) throws RemoteException;
}
