/*
 * Serves Flash socket policy requests on a separate port so that Flash-based WebSocket fallback
 * clients can connect. The constructor reads the policy port from the websocket service, binds a
 * ServerSocket and starts one background thread running PolicyUpgradeProcessor. That thread
 * accepts clients one at a time, reads until the request marker appears, and answers with a
 * cross-domain policy XML. stopServer clears the shared isRunning flag and closes the server
 * socket, which makes the blocked accept throw and ends the loop. It then waits up to six seconds
 * for the thread.
 */
package coldfusion.tagext.net.websocket.server;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class FlashPolicyUpgradeServer
{
	private ServerSocket serverSocket = null;
	private int policyUpgradeServer_port;
	private int webSocketServer_port;
	private boolean isRunning = false;
	private static Logger logger = Logger.getLogger(FlashPolicyUpgradeServer.class);
	private static String UPGRADE_REQ_INDENTIFIER = "policy-file-request";

	private Thread upgradeProcessorThread;

	/**
	 * The policy granted lets any domain connect to any port.
	 */
	private static String crossDomain_XML = "<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\" /></cross-domain-policy>";
	private static byte[] crossDomain_bytes;
	
	public FlashPolicyUpgradeServer(int webSocketServer_port) {
		this.webSocketServer_port = webSocketServer_port;
		try{
			policyUpgradeServer_port = ServiceFactory.getWebsocketService().getFlashPolicyPort();
			// If the port is taken, the IOException is logged, serverSocket stays null and no
			// processor thread is started; stopServer's null checks cover that case.
			serverSocket = new ServerSocket(policyUpgradeServer_port);
			crossDomain_bytes = crossDomain_XML.getBytes("UTF-8");
			
			PolicyUpgradeProcessor upgradeProcessor = new PolicyUpgradeProcessor();
			upgradeProcessorThread = new Thread(upgradeProcessor);
			upgradeProcessorThread.start();
		}catch(IOException e){
			logger.error("Flash upgrade server could not be started.", e);
		}
	}

	private class PolicyUpgradeProcessor implements Runnable
	{
		public void run(){
			CFLogs.WEBSOCKET_LOG.info("Starting PolicyUpgradeProcessor for Flash-based clients");
			isRunning = true;
			while(isRunning){
				try{
					Socket clientSocket = serverSocket.accept();
					try{
						// A six-second read timeout keeps a silent client from blocking the single
						// accept loop; the timeout surfaces as an IOException caught below.
						clientSocket.setSoTimeout(6000);
						InputStream inputStream = clientSocket.getInputStream();
						OutputStream oStream = clientSocket.getOutputStream();
						
						byte[] request_bytes = new byte[2024];
						String request_string = "";
						int byteRead = 0;
						boolean isUpgradeReqFound = false;
						
						// Reads accumulate in request_string because the marker can arrive split
						// across several reads; the loop ends on the marker, on end of stream
						// (read returns -1), or on the read timeout.
						while((byteRead = inputStream.read(request_bytes)) > 0){
							request_string += new String(request_bytes, 0, byteRead,"US-ASCII");
							if(request_string.indexOf(UPGRADE_REQ_INDENTIFIER) > 0){
								isUpgradeReqFound = true;
								break;
							}
						}
						// A client that closes before sending the marker only causes a warning and
						// gets no reply.
						if(!isUpgradeReqFound){
							CFLogs.WEBSOCKET_LOG.warn("Wrong upgrade request...");
						}else{
							CFLogs.WEBSOCKET_LOG.info("Sending policy upgrade response");
							
							oStream.write(crossDomain_XML.getBytes("UTF-8"));
							oStream.flush();
						}
					}catch(IOException e){
						logger.error(e.getMessage());
					}
					// The client socket is closed after every exchange, whether or not a policy
					// was sent.
					clientSocket.close();
				}catch(IOException e){
					isRunning = false;
					logger.error("Error while opening and reading client socket", e);
				}
			}
		}
	}

	public void stopServer(){
		CFLogs.WEBSOCKET_LOG.warn("Stopping upgrade server...");
		isRunning = false;
		try{
			if(serverSocket != null){
				serverSocket.close();
			}
			if(upgradeProcessorThread != null){
				upgradeProcessorThread.join(6000);
			}
		}catch(IOException e){
			logger.error("Error while closing Flash policy upgrade server", e);
		}catch(InterruptedException e){
			logger.error("Error while waiting for flash server socket to finish", e);
		}
		CFLogs.WEBSOCKET_LOG.warn("Flash Upgrade server is stopped...");
	}
}
