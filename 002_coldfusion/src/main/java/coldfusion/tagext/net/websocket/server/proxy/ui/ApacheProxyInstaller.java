package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ApacheProxyInstaller extends ProxyInstaller{

	private static final String APACHE_PROXY_MODULE = "mod_wsproxy.so";
	private static final String PROXY_LOG_FILE = "log4cplusU.dll";
	/**
	 * Extracts the Apache websocket modules into the proxy config directory.
	 */	
	@Override
	void extractProxy(WSProxyInfo proxyInfo) throws Exception,IOException{
		
		//get the directory in which the web server modules must be placed.
		//extract mod_wsproxy.so and mod_websocket.so to the dir
		String configPath = ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(), false);
		String resourcePath = proxyInfo.getResourcePath();
		// Major and minor are compared separately. For example, 2.4 or 2.6 take the modules from
		// the "/2.4" subdirectory, while 2.2 uses the base resource path.
		if(proxyInfo.getWSMajorVersion() >= 2 && proxyInfo.getWSMinorVersion() >= 4){			
			resourcePath += "/2.4";
		}
		ProxyUtils.extractProxy(resourcePath+"/"+APACHE_PROXY_MODULE, configPath+File.separator+APACHE_PROXY_MODULE,true);
		ProxyUtils.extractProxy(resourcePath+"/"+APACHE_WEBSOCKET_MODULE, configPath+File.separator+APACHE_WEBSOCKET_MODULE,true);
	
	}

	@Override
	boolean installProxyModule(WSProxyInfo proxyInfo) throws Exception{

		// An already configured site is refused before any Apache command or file change.
		if(WSProxyConfigurationFrame.isSiteConfigured(proxyInfo)){
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.eror_configured")); //$NON-NLS-1$
		}			
		try{
			wsManager = new ApacheWSManager(proxyInfo);
			String version = wsManager.getApacheVersion();
			// "32" comes from the Architecture line of the httpd -V output.
			if(version != null && version.equals("32")){
				proxyInfo.setBitness("bitness32");
			}		
			String mpm = wsManager.getMPMType();
			//the prefork mpm is rejected on un*x only.
			if(File.separatorChar == '/' && mpm.equals("prefork")){ // Not required for windows
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.worker_mpm")); //$NON-NLS-1$
			}
			runConfigureCommand(proxyInfo, true);
			//in ui mode tell the user that a server restart is needed.
			if(WSProxyConfigurationFrame.dialog != null){
				WSProxyConfigurationFrame.configs.add(proxyInfo);
				JOptionPane.showMessageDialog(WSProxyConfigurationFrame.dialog, WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.restart_apache"));//$NON-NLS-1$
			}
			return true;
		}catch(Exception e){
			// Failures are rethrown with their message only. A missing or empty message is
			// reported as a permission error.
			if(e.getMessage() != null && !e.getMessage().equals(""))
				throw new Exception(e.getMessage());
			else //no message specified, so report a permission error.
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.perm_error")); //$NON-NLS-1$
		}
	}
	
	
	
	/**
	 * Writes the proxy config and includes it from httpd.conf.
	 * @param proxyInfo
	 */
	private void runConfigureCommand(WSProxyInfo proxyInfo, boolean reCreate) throws IOException{
		String configPath = ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(), reCreate);
		configPath = configPath+File.separator+WS_CONFIG;
		FileWriter writer = null;
		try{
			createProxyConfig(configPath, proxyInfo);
			// httpd.conf is opened in append mode, so each call adds another Include line.
			// removeProxy drops every Include line that mentions this config path.
			writer = new FileWriter(proxyInfo.getWebServerDir()+File.separator+"httpd.conf",true); //$NON-NLS-1$
			writer.append("\n");//$NON-NLS-1$
			writer.append("Include \""+configPath+"\"");//$NON-NLS-1$ //$NON-NLS-2$
		}finally{
			if(writer != null){
				writer.flush();
				writer.close();
			}
		}
	}
	
	private static final String APACHE_WEBSOCKET_MODULE="mod_websocket.so";
	
	private static final String CONFIG_INI = "config.ini";
	private static final String WEB_CONFIG = "web.config";
	private static final String WS_CONFIG = "mod_wsproxy.conf";
	private static ApacheProxyInstaller instance = new ApacheProxyInstaller();
	
	private ApacheProxyInstaller(){
		
	}
	
	public static ApacheProxyInstaller getInstance(){
		return instance;
	}
		
	/**
	 * An existing config is replaced. If the file cannot be created, nothing is written and no
	 * error is raised.
	 */
	private void createProxyConfig(String configPath, WSProxyInfo proxyInfo) throws IOException{
		File f = new File(configPath);
		if(f.exists())
			f.delete();
		if(!f.createNewFile()) //could not create a config file so return
			return;
		String methodName = "proxy_init";
		// wsManager must already be set by installProxyModule. On Windows with 32-bit Apache the
		// init function is named "_proxy_init@0", otherwise "proxy_init".
		if(File.separator.equals("\\") && wsManager.getApacheVersion().equals("32")){
			methodName = "_proxy_init@0";			
		}
		String webSocketLibPath = f.getParent()+File.separator+APACHE_WEBSOCKET_MODULE;
		String webSocketProxyLibPath = f.getParent()+File.separator+APACHE_PROXY_MODULE;
		PrintWriter out = new PrintWriter(f);
		out.println("LoadModule websocket_module \""+webSocketLibPath+"\"");
		out.println("<IfModule mod_websocket.c>");
		out.println("<Location /cfws>");
		out.println("SetHandler websocket-handler");
		out.println("WebSocketHandler \""+webSocketProxyLibPath+"\" "+methodName);
		out.println("</Location>");
		out.println("</IfModule>");
		out.flush();
		out.close();
	}	
	
	private ApacheWSManager wsManager;
	
	@Override
	boolean removeProxy(WSProxyInfo proxyInfo) throws Exception{
		wsManager = new ApacheWSManager(proxyInfo);
		// Apache is stopped only in UI mode. A failed stop aborts before any file is touched.
		if(WSProxyConfigurationFrame.dialog != null && !wsManager.executeApacheCmd("stop")){
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.stop_error"));//$NON-NLS-1$
		}
		String configPath = ProxyUtils.getWSProxyFilePath(proxyInfo.getKey(), false);
		try{
			// A null path means nothing is recorded for this key. It restarts Apache in UI mode
			// and returns false.
			if(configPath == null){
				if(WSProxyConfigurationFrame.dialog != null)
					wsManager.executeApacheCmd("start");//$NON-NLS-1$
				return false;
			}
			ProxyUtils.deleteDirectory(configPath);
			runUnConfigureCommand(proxyInfo, configPath);			
		}catch(Exception e){
			// Failures in either the delete or the httpd.conf edit surface with this same message.
			if(WSProxyConfigurationFrame.dialog != null)
				wsManager.executeApacheCmd("start");//$NON-NLS-1$
			throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.stop_iis_error"));//$NON-NLS-1$
		}
		if(WSProxyConfigurationFrame.dialog != null){
			WSProxyConfigurationFrame.configs.remove(proxyInfo);			
			//start apache server
			if(!wsManager.executeApacheCmd("start")){//$NON-NLS-1$
				throw new Exception(WSProxyConfigurationFrame.message_bundle.getString("ApacheProxyInstaller.start_apache_error"));//$NON-NLS-1$
			}
		}
		return true;
	}
	/**
	 * Removes the Include line of the proxy config from httpd.conf.
	 * @param proxyInfo
	 * @param proxyFilePath
	 * @throws IOException
	 */
	private void runUnConfigureCommand(WSProxyInfo proxyInfo, String proxyFilePath) throws IOException{
		String configFilePath = proxyInfo.getWebServerDir()+File.separator+"httpd.conf"; //$NON-NLS-1$
		FileReader reader = new FileReader(configFilePath);
		BufferedReader bReader = new BufferedReader(reader);
		String line = bReader.readLine();
		Vector<String> fileData = new Vector<String>();
		while(line != null){
			// A line is dropped only if it starts with "include" in any case and contains this
			// config path. Indented lines and other Include lines stay.
			if(!(line.contains(proxyFilePath) && line.toLowerCase().startsWith("include")))//$NON-NLS-1$
				fileData.add(line);
			line = bReader.readLine();
		}
		bReader.close();
		reader.close();
		// The whole file is read into memory before this truncates and rewrites it.
		PrintWriter writer = new PrintWriter(new File(configFilePath));
		for(int i=0;i<fileData.size();i++)
			writer.println(fileData.get(i));
		writer.flush();
		writer.close();
	}

}
