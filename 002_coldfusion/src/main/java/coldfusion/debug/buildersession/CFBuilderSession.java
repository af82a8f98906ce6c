/*
 * Tracks one builder connection, identified by a URL-like address string, along with the folders
 * registered to it, and checks at intervals whether that address still accepts TCP connections.
 * Once initializeTimer has scheduled it, run executes on the timer thread. Whenever the probe
 * fails, run asks the shared DebuggingService to drop the session under the same address string.
 * Sessions created with the PhoneGap flag set skip the probe entirely.
 */
package coldfusion.debug.buildersession;

import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.net.Socket;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class CFBuilderSession extends TimerTask{
	private HashSet<String> listOfFolders = new HashSet<String>();
	private String ipOfJettyServer;
	private Timer selfTimer;
	private boolean isPhoneGapBuildSession = false;
	
	public CFBuilderSession(String ip){
		ipOfJettyServer = ip;		
	}

	public CFBuilderSession(String ip, boolean isPGSession){
		ipOfJettyServer = ip;
		isPhoneGapBuildSession = isPGSession;		
	}
	
	public void addFoldertoSession(String folder){
		listOfFolders.add(folder);
	}
	
	/**
	 * A match is either a folder equal to the path, or a folder plus trailing separator found
	 * anywhere inside the path. With folder "/a/b" the check uses "/a/b/", so "/a/b/x.cfm" matches
	 * and "/a/bc/x.cfm" does not.
	 */
	public boolean isFileinThisSession(String file){
		for (String key : listOfFolders) {
			if(key.equals(file))
				return true;
			String folderTobeChecked;
			if(key.endsWith(File.separator))
				folderTobeChecked = key;
			else
				folderTobeChecked = key + File.separator;
			if(file.contains(folderTobeChecked))
				return true;
		}
		return false;
	}
	
	public void initializeTimer(){
		selfTimer = new Timer();
		// The first probe runs after 2 seconds and then every 30 seconds. A TimerTask can be
		// scheduled only once, so a second call throws IllegalStateException.
		selfTimer.schedule(this, 2000, 1000*30);
	}
	
	public void shutDownTimer()
	{
		// selfTimer is assigned only in initializeTimer, so this must not be called before it.
		selfTimer.cancel();
	}
	
	public String getIp(){
		return ipOfJettyServer;
	}

	@Override
	public void run() {
		if (isPhoneGapBuildSession)
			return;
		DebuggingService currDebuggerService = ServiceFactory.getDebuggingService();
		//ipOfJettyServer looks like http://203.0.113.1:14845/buildEngine/
		Socket checkRunningSocket = null;
		try
		{
			String hostIP = ipOfJettyServer.substring(7,ipOfJettyServer.lastIndexOf(":"));
			int port = Integer.parseInt(ipOfJettyServer.substring(ipOfJettyServer.lastIndexOf(":")+1,ipOfJettyServer.lastIndexOf("/")));
			checkRunningSocket = new Socket(hostIP,port);
			if(!checkRunningSocket.isConnected())
				currDebuggerService.removeCFBuilderSession(ipOfJettyServer);
		}catch(Exception e)
		{
			// Any parse error or refused connection ends up here and removes the session.
			currDebuggerService.removeCFBuilderSession(ipOfJettyServer);
		}finally
		{
			if(checkRunningSocket!=null)
				try {
					checkRunningSocket.close();
				} catch (Exception e) {
					currDebuggerService.removeCFBuilderSession(ipOfJettyServer);
				}
		}
	}

}
