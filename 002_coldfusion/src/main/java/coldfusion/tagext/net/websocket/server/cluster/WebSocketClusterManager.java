/*
 * Coordinates WebSocket nodes across a cluster through Java RMI and multicast discovery.
 * initializeClusterSetting builds this node's PeerInfo, binds its remote stub in a registry on
 * port 1099, then announces itself by multicast. Announced peers enter through
 * addAndAcknowledgeRemotePeer and onAddPeer, which look up their stubs and store them in peerList.
 * The delegate methods then fan a MethodInvocationData out to every non-local peer and merge the
 * replies. peerList is the shared state, and every method that walks or changes it does so while
 * synchronized on the list itself.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.util.RB;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 *
 * This class manages a WebSocket cluster: it discovers the other nodes and forwards calls to them over RMI.
 */
public class WebSocketClusterManager {

  private static final String PREFIX_INSTANCE = "instance_";
  private static final String WS_REMOTE_STUB = "WSRemoteStub";
  private static final String MULTICAST_GROUP_IP = "229.0.0.2";
  private static final int RMI_PORT = 1099;
  private static Logger logger = Logger.getLogger(WebSocketClusterManager.class);
  private static WebSocketClusterManager instance;
  private WebSocketServiceImpl webSocketService;
  private RemoteMethodExecutor executor;
  private MulticastDiscovery discoveryService;
  private WebSocketRemoteServiceImpl remoteService_self;
  private PeerInfo selfNode;
  /**
   * Holds this node, flagged local, plus every known remote peer; the loops below skip the local
   * entry by that flag.
   */
  private List<PeerInfo> peerList = new LinkedList();

  /**
   * Created lazily on the first call; WebSocketRemoteServiceImpl also calls this from its field
   * initializer, so it reaches the same manager.
   */
  public static WebSocketClusterManager getInstance() {
    if (instance == null) {
      instance = new WebSocketClusterManager();
    }
    return instance;
  }

  /**
   * This function initializes the cluster settings for the current WebSocketService instance. This functions creates a WebSocketRemoteService instance. Also, this function creates a multicast group to find and announce itself to other ColdFusion WebSocket services.
   *
   * @param webSocketService the WebSocketServiceImpl object
   */
  public void initializeClusterSetting(WebSocketServiceImpl webSocketService) {
    // Must be set first, because populateInstanceNode builds the node name from this service's
    // port.
    this.webSocketService = webSocketService;
    this.remoteService_self = new WebSocketRemoteServiceImpl();
    // The stub is exported only after selfNode exists, and the broadcast comes after that, so the
    // announced PeerInfo already carries its name, host and stub.
    populateInstanceNode();
    exportRemoteObjAndStub();
    discoveryService = new MulticastDiscovery(MULTICAST_GROUP_IP, webSocketService.getMulticastPort());
    discoveryService.startListeningInMessage();
    discoveryService.broadcastNodeUpMessage(selfNode);
    executor = new RemoteMethodExecutor();
  }

  /**
   * This function stops the cluster settings for the current WebSocketService instance.
   */
  public void stopCluster() {
    // Multicast stops first, so no new announcements are taken while the remote peers are told to
    // drop this node; the local peerList itself is left as it is.
    discoveryService.stopMulticastSocket();
    synchronized (this.peerList) {
    Iterator<PeerInfo> itr = peerList.iterator();
    while (itr.hasNext()) {
      PeerInfo peerInfo = itr.next();
      if (peerInfo != null && !peerInfo.isLocalInstance() && peerInfo.getStub() != null) {
        try {
          peerInfo.getStub().removePeer(selfNode);
        } catch (RemoteException ex) {
          CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", "removePeer", selfNode.getHostName(), ex.getMessage()), ex);
        }
      }
    }
    }
  }

  private void exportRemoteObjAndStub() {
    // If neither creating nor fetching the registry succeeded, this is null, and the rebind below
    // fails into the general catch.
    Registry registry = getRegistry();
    // For example, port 8581 gives node name "instance_8581" and bind name
    // "instance_8581WSRemoteStub", the same name onAddPeer on other nodes looks up.
    String bindName = populateRemoteObjectName(selfNode);
    WebSocketRemoteService stub = this.remoteService_self.toStub();
    this.selfNode.setStub(stub);
    try {
      registry.rebind(bindName, stub);
    } catch (RemoteException e) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "NodeStubBindError", bindName, e.getMessage()), e);
    } catch (Exception ex) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "NodeStubNotBoundedError", ex.getMessage()), ex);
    }
  }

  public MulticastDiscovery getDiscoveryService() {
    return this.discoveryService;
  }

  /**
   * This function publishes the message on the remote nodes of the cluster.
   *
   * @param appName String the application instance name
   * @param channel String the channelName
   * @param message String content to publish
   * @param filterCriteria Struct filter criteria to select WebSocketClient
   */
  public void delegatePublishMessage(String appName, String channel, String message, Map filterCriteria) {
    MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.PUBLISH_MESSAGE, appName, channel);
    methodData.setMessageToPublish(message);
    methodData.setFilterCriteria(filterCriteria);
    // Publishing needs no reply, so each peer is called in turn and this returns only after every
    // peer has been tried.
    callRemoteNodesSync(methodData);
  }
  /**
   * This function returns the channel names to which clients are registered on the remote nodes of the cluster.
   *
   * @param appName String the application instance name
   * @param channel String the channelName
   * @return List a list of channel names
   */
  public List delegateGetChannels(String appName, String channel) {
    MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.GET_ALL_CHANNELS, appName, channel);
    // Futures are waited on in peer order with no timeout; a peer whose task fails is logged and
    // skipped, so the merged list can be partial.
    List<Future> futureList = callRemoteNodesAsync(methodData);

    LinkedList result = new LinkedList();
    for (Future future : futureList) {
      try {
        List list = (List)future.get();
        result.addAll(list);
      } catch (InterruptedException e) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
      } catch (ExecutionException e) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
      }
    }
    return result;
  }

  /**
   * This function returns all the registered client ids of the given channel on the remote nodes of the cluster.
   *
   * @param appName String the application instance name
   * @param channel String the channelName
   * @return List a list of clientids
   */
  public List delegateGetClients(String appName, String channel) {

    MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.GET_ALL_CLIENTS, appName, channel);
    // Merges client lists the same way delegateGetChannels does; a failing peer only makes the
    // result shorter.
    List<Future> futureList = callRemoteNodesAsync(methodData);

    LinkedList result = new LinkedList();
    for (Future future : futureList) {
      try {
        List list = (List)future.get();
        result.addAll(list);
      } catch (InterruptedException e) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
      } catch (ExecutionException e) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
      }
    }
    return result;
  }

  /**
   * This function returns the total number of subscribers of the given channel on the remote nodes of the cluster.
   *
   * @param appName String the application instance name
   * @param channel String the channelName
   * @return int subscribers count
   */
  public int delegateGetSubscriberCount(String appName, String channel) {
    MethodInvocationData methodData = new MethodInvocationData(MethodInvocationData.GET_SUBSCRIBER_COUNT, appName, channel);
    List<Future> futureList = callRemoteNodesAsync(methodData);
    int totalSubscriberCount = 0;

    // Each peer's Integer is added to the total, so two peers reporting 3 and 5 give 8; a failed
    // peer adds nothing.
    for (Future future : futureList) {
      try {
        int count = ((Integer)future.get()).intValue();
        totalSubscriberCount += count;
      } catch (InterruptedException e) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
      } catch (ExecutionException e) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionErrorNoHost", "GetAllClients", e.getMessage()), e);
      }
    }
    return totalSubscriberCount;
  }

  private List callRemoteNodesAsync(MethodInvocationData data) {
    synchronized (this.peerList) {
    // Capacity leaves out one slot for the local node, which populateInstanceNode always places in
    // the list.
    ArrayList<Future> futureList = new ArrayList(this.peerList.size() - 1);
    Iterator<PeerInfo> itr = this.peerList.iterator();

    while (itr.hasNext()) {
      PeerInfo peerInfo = itr.next();
      if (peerInfo != null && !peerInfo.isLocalInstance() && peerInfo.getStub() != null) {
        try {
          WebSocketRemoteService stub = peerInfo.getStub();
          futureList.add(this.executor.executeTask(stub, data));
        } catch (ConnectException connEx) {
          itr.remove();
        } catch (RemoteException ex) {
          CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", MethodInvocationData.getMethodName(data), peerInfo.getHostName(), ex.getMessage()), ex);
        }
      }
    }
    return futureList;
    }
  }

  /**
   * Calls run one after another while the list lock is held, so peers cannot be added or removed
   * until every invocation returns.
   */
  private void callRemoteNodesSync(MethodInvocationData data) {
    synchronized (this.peerList) {
    Iterator<PeerInfo> itr = this.peerList.iterator();
    while (itr.hasNext()) {
      PeerInfo peerInfo = itr.next();
      if (peerInfo != null && !peerInfo.isLocalInstance() && peerInfo.getStub() != null) {
        try {
          peerInfo.getStub().invoke(data);
        } catch (ConnectException connEx) {
          itr.remove();
        } catch (RemoteException ex) {
          // A peer that has no such channel is not logged; every other remote failure is.
          if (!(ex.getCause() instanceof WebSocketUtil.ChannelNotFoundForPublishException)) {
            CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", MethodInvocationData.getMethodName(data), peerInfo.getHostName(), ex.getMessage()), ex);
          }
        } catch (Exception e) {
        }
      }
    }
    }
  }

  public void addAndAcknowledgeRemotePeer(PeerInfo remotePeer) {
    // An announcement carrying this node's own name and host is dropped, so the node never adds
    // itself as a remote peer.
    if ((this.selfNode.getNodeName().equals(remotePeer.getNodeName())) && (this.selfNode.getHostName().equals(remotePeer.getHostName()))) {
      return;
    }
    boolean success = onAddPeer(remotePeer);
    if (success) {
      WebSocketRemoteService remoteStub = remotePeer.getStub();
      if (remoteStub != null) {
        try {
          // Tells the new peer about this node. The peer handles that in onAddPeer, which never
          // acknowledges back, so the exchange ends after one round.
          remoteStub.addPeer(this.selfNode);
        } catch (RemoteException ex) {
          CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteMethodExecutionError", "addPeer", remotePeer.getHostName(), ex.getMessage()), ex);
        }
      }
    }
  }

  public boolean onAddPeer(PeerInfo peerInfo) {
    // A peer already held with the same stub reference counts as known; a matching entry with a
    // different stub falls through and is replaced below.
    if (isPeerAlreadyPresent(peerInfo)) {
      return false;
    }
    // LocateRegistry.getRegistry(host) only builds a reference to the default port 1099 without
    // contacting the host, so an unreachable peer usually shows up as the RemoteException from
    // lookup.
    Registry registry = getRemoteRegistry(peerInfo.getHostName());
    WebSocketRemoteService remoteStub = null;
    if (registry == null) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteRegistryNotFoundError", peerInfo.getHostName()));
      return false;
    }
    String serviceName = populateRemoteObjectName(peerInfo);
    try {
      remoteStub = (WebSocketRemoteService)registry.lookup(serviceName);
    } catch (RemoteException e) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteStubLookupFailedError", serviceName, peerInfo.getHostName(), e.getMessage()), e);
      return false;
    } catch (NotBoundException e) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteStubNotBoundError", serviceName, peerInfo.getHostName(), e.getMessage()), e);
      return false;
    }
    if (remoteStub == null) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteStubNullError", serviceName, peerInfo.getHostName()));
      return false;
    }
    peerInfo.setStub(remoteStub);
    synchronized (this.peerList) {
      // Removing any old entry with the same name and host before adding keeps one entry per node,
      // for example after a node restarts with a new stub.
      onRemovePeer(peerInfo);
      this.peerList.add(peerInfo);
    }
    return true;
  }

  public void onRemovePeer(PeerInfo remotePeer) {
    synchronized (this.peerList) {
    for (PeerInfo peer : this.peerList) {
      if ((peer.getNodeName().equals(remotePeer.getNodeName())) && (peer.getHostName().equals(remotePeer.getHostName()))) {
        // Returning right after the remove keeps the enhanced for loop from advancing over a
        // modified list.
        this.peerList.remove(peer);
        return;
      }
    }
    }
  }

  public List<PeerInfo> getPeers() {
    // Returns the live shared list, so a caller that iterates it must synchronize on it as the
    // methods here do.
    return this.peerList;
  }

  public PeerInfo getLocalPeerInfo() {
    return this.selfNode;
  }

  private void populateInstanceNode() {
    this.selfNode = new PeerInfo();
    InetAddress ia = null;
    try {
      ia = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "LocalHostResolutionFailed", e.getMessage()), e);
      // When the local host cannot be resolved, the loopback address is used, which remote nodes
      // cannot reach.
      ia = InetAddress.getLoopbackAddress();
    }
    // The host is recorded as an IP address string, and remote nodes use it to find this node's
    // registry.
    String hostName = ia.getHostAddress();
    this.selfNode.setHostName(hostName);
    this.selfNode.setNodeName(generateNodeName());
    this.selfNode.setLocalInstance(true);
    synchronized (this.peerList) {
      this.peerList.add(this.selfNode);
    }
  }

  private boolean isPeerAlreadyPresent(PeerInfo newNode) {
    synchronized (this.peerList) {
    for (PeerInfo peer : this.peerList) {
      if ((peer.getNodeName().equals(newNode.getNodeName())) && (peer.getHostName().equals(newNode.getHostName()))) {
        // The stubs are compared by reference, not with equals.
        if (peer.getStub() == newNode.getStub()) {
          return true;
        }
        return false;
      }
    }
    return false;
    }
  }

  private String populateRemoteObjectName(PeerInfo nodeInfo) {
    return nodeInfo.getNodeName() + WS_REMOTE_STUB;
  }

  private String generateNodeName() {
    String webSocketPort = this.webSocketService.getPort() + "";

    return PREFIX_INSTANCE + webSocketPort;
  }

  private Registry getRegistry() {
    Registry rmiRegistry = null;
    try {
      // Creating the registry fails if port 1099 is already taken by an existing registry, and in
      // that case the existing one on localhost is used.
      rmiRegistry = LocateRegistry.createRegistry(RMI_PORT);
    } catch (RemoteException e) {

      try {
        rmiRegistry = LocateRegistry.getRegistry(RMI_PORT);
      } catch (RemoteException ex) {
        CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "LocalRMIRegistryRetrievalFailed", Integer.valueOf(RMI_PORT), ex.getMessage()), ex);
      }
    }
    return rmiRegistry;
  }

  private Registry getRemoteRegistry(String host) {
    Registry rmiRegistry = null;
    try {
      rmiRegistry = LocateRegistry.getRegistry(host);
    } catch (RemoteException e) {
      CFLogs.SERVER_LOG.info(RB.getString(WebSocketClusterManager.class, "RemoteRegistryNotFoundError", host, e.getMessage()), e);
    }
    return rmiRegistry;
  }
}
