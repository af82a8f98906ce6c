/*
 * Value holder for one web server, built from its config folder: getKey derives the folder name
 * that ProxyUtils uses under wsproxy, and getResourcePath the class path folder the modules are
 * copied from. The version numbers start at 0 and the bitness at bitness64 until the setters
 * change them.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;

/**
 * One web server configured for the WebSocket proxy: its config folder (the one holding
 * httpd.conf), the version and bitness read from the server, and where the proxy modules for
 * it are found on the class path.
 */
public class WSProxyInfo {

	private static final String RESOURCE_ROOT = "coldfusion/tagext/net/websocket/server/proxy/apache";

	private final String webServerDir;
	private int majorVersion;
	private int minorVersion;
	private String bitness = "bitness64";

	public WSProxyInfo(String webServerDir){
		// Stored as an absolute path, so the key and the list text show the same folder however it
		// was typed.
		this.webServerDir = new File(webServerDir).getAbsolutePath();
	}

	/**
	 * The name of this server's folder among the proxy configs: its config folder with every
	 * character that is no letter or digit turned into '_'.
	 */
	public String getKey(){
		// For example /etc/httpd/conf becomes _etc_httpd_conf, a single folder name.
		return webServerDir.replaceAll("[^A-Za-z0-9]", "_");
	}

	public String getWebServerDir(){
		return webServerDir;
	}

	/**
	 * The class path folder of the modules: one sub-folder per bitness.
	 */
	public String getResourcePath(){
		// With the default bitness this gives
		// coldfusion/tagext/net/websocket/server/proxy/apache/bitness64.
		return RESOURCE_ROOT+"/"+bitness;
	}

	public void setBitness(String bitness){
		this.bitness = bitness;
	}

	public int getWSMajorVersion(){
		return majorVersion;
	}

	public void setWSMajorVersion(int majorVersion){
		this.majorVersion = majorVersion;
	}

	public int getWSMinorVersion(){
		return minorVersion;
	}

	public void setWSMinorVersion(int minorVersion){
		this.minorVersion = minorVersion;
	}

	@Override
	public String toString(){
		// This text is what the frame's list shows for the entry.
		return "Apache "+webServerDir;
	}
}
