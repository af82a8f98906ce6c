/*
 * Announces this node to other WebSocket cluster nodes, and learns of them, over IP multicast. The
 * constructor resolves the group name, opens a MulticastSocket on the given port and joins the
 * group. broadcastNodeUpMessage sends this node's PeerInfo as one MAGIC byte followed by its JSON
 * map. startListeningInMessage starts a thread that receives such packets, rebuilds a PeerInfo and
 * passes it to the WebSocketClusterManager singleton. stopMulticastSocket clears keepListening,
 * leaves the group and closes the socket, which ends the receiver's blocked receive.
 */
package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.log.CFLogs;
import coldfusion.runtime.JSONUtils;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Map;

import org.apache.log4j.Logger;

public class MulticastDiscovery
{

	private int port;
	private String groupName;
	private WebSocketClusterManager clusterManager;
	/**
	 * Leading byte of every packet; received packets whose first byte differs are not parsed.
	 */
	public static byte MAGIC = 0;
	public static byte VERSION = 1;
	private static Logger logger = Logger.getLogger(MulticastDiscovery.class);
	private MulticastSocket mcSocket;
	private InetAddress multicastGroup;
	/**
	 * Checked by the receiver thread on each pass; stopMulticastSocket sets it false.
	 */
	private boolean keepListening = true;
	 
	public MulticastDiscovery( String groupName, int multicast_port ) {
		this.port = multicast_port;
		this.groupName = groupName;
		this.clusterManager = WebSocketClusterManager.getInstance();  // singleton

		startMulticastSocket();
	}
	
	private void startMulticastSocket(){
		try{
			// If resolution fails, the error is only logged at debug level and multicastGroup
			// stays null.
			multicastGroup = InetAddress.getByName( groupName );
		}
		catch(IOException e){
			CFLogs.SERVER_LOG.debug(RB.getString(MulticastDiscovery.class, "MulticastGroupNametNotFree", groupName));
		}

		try{
			mcSocket = new MulticastSocket( port );
			mcSocket.joinGroup(multicastGroup);
		}
		catch(IOException e){
			e.printStackTrace();
			// Failures are logged rather than thrown, so after construction mcSocket may be null
			// or not joined to the group.
			CFLogs.SERVER_LOG.info(RB.getString(MulticastDiscovery.class, "MulticastPortNotFree", port));
		}
	}
	
	public void stopMulticastSocket(){
		try{
			keepListening = false;
			mcSocket.leaveGroup(multicastGroup); //cleanup.
			multicastGroup = null;
			mcSocket.close();
		}
		catch(IOException e){
			CFLogs.SERVER_LOG.info(RB.getString(MulticastDiscovery.class, "MulticastSocketStopError", e.getMessage()));
		}
	}
	
	//packet layout: one MAGIC byte followed by the JSON-serialized peer info
	public void broadcastNodeUpMessage(PeerInfo peerInfo){
		
		// The map carries only HOSTNAME and NODENAME, as built by PeerInfo.getPeerInfoAsMap.
		String data =  JSONUtils.serializeJSON(peerInfo.getPeerInfoAsMap(), false, false, false);
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		bout.write(MAGIC);//magic byte

		DatagramPacket dp = null;
		try{
			// getBytes uses the platform default charset, the same one the receiver's String
			// constructor uses to decode.
			bout.write(data.getBytes());
			bout.flush();
			
			// The packet goes to the group on the same port this socket listens on, so nodes
			// listening on that port receive the announcement.
			dp = new DatagramPacket( bout.toByteArray(), bout.size(), multicastGroup, port );
			bout.close();
		}catch (IOException e) {
			CFLogs.SERVER_LOG.info(RB.getString(MulticastDiscovery.class, "MulticastNodeUpBroadcastError", e.getMessage()));
		}
		
		try{
			mcSocket.send( dp );
		}catch (Exception e) {
			CFLogs.SERVER_LOG.info(RB.getString(MulticastDiscovery.class, "MulticastNodeUpBroadcastError", e.getMessage()));
		}finally{
			dp = null;
		}		
	}
	
	
	public void startListeningInMessage(){
		MultiCastReceiver multicastReceiver = new MultiCastReceiver();
		Thread multicastReceiverThread  = new Thread(multicastReceiver);
		multicastReceiverThread.start();
	}

	private  class MultiCastReceiver implements Runnable {

		@Override
		public void run() {
			CFLogs.WEBSOCKET_LOG.info("Starting MultiCast socket listener to receive node up/down event..");
			while(keepListening){
				try{
	            	// A fresh 1024-byte buffer is used on each pass; receive discards any bytes of
	            	// a longer datagram beyond 1024.
	            	byte[] inbuf = new byte[1024];
	                DatagramPacket packet = new DatagramPacket( inbuf, inbuf.length );
	                
	                //wait for some other node to send an notification 
	                mcSocket.receive( packet );
	                
	                PeerInfo peer = parseInMessage(packet);
	                // Every received packet is passed on, even one that failed to parse, in which
	                // case the PeerInfo has null names.
	                clusterManager.addAndAcknowledgeRemotePeer(peer);
				}
				catch(IOException e){
					// Receive errors are logged and the loop goes on; once stop has closed the
					// socket, the next check of keepListening ends it.
					CFLogs.WEBSOCKET_LOG.info(RB.getString(MulticastDiscovery.class, "MulticastNotificationReceiveError", e.getMessage()));
				}
			}
		}
	}

	private PeerInfo parseInMessage(DatagramPacket dataPacket){
		PeerInfo peer = null;
		try{		
			String data = null;
			byte[] dataInput = dataPacket.getData();
			peer = new PeerInfo();
			
			// Byte 0 is the MAGIC marker and the text runs from byte 1 for getLength()-1 bytes;
			// for example, a 40-byte packet yields 39 bytes of JSON.
			if( dataInput[0] == MAGIC ){
				data = new String( dataInput, 1, dataPacket.getLength()-1 );
			}
			
			if(data == null){
				return peer;
			}

			Map peerInfoMap = null;
			Object jsonObject = JSONUtils.deserializeJSON(data, true, false);
			// Anything other than a JSON object leaves the names unset.
			if(jsonObject instanceof Map){
				peerInfoMap = (Map)jsonObject;
			}else{
				CFLogs.WEBSOCKET_LOG.info("WebSocket request header should be in map format as key-value pair.");
			}

			if(peerInfoMap != null){
				String hostName =(String) peerInfoMap.get("HOSTNAME");
				String nodeName =(String) peerInfoMap.get("NODENAME");
				String nodeIP =(String) peerInfoMap.get("NODEIP");

				peer.setHostName(hostName);
				peer.setNodeName(nodeName);
			}
		}catch (Exception e) {
			CFLogs.WEBSOCKET_LOG.info(RB.getString(MulticastDiscovery.class, "MulticastNotificatiMessageParseError", e.getMessage()));
		}
		return peer;	
	}
}
