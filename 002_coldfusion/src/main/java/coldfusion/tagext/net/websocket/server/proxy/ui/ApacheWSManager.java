/*
 * Locates the Apache httpd binary and probes it by running it with -V. One pass records the
 * architecture ("32" or "64") and MPM; a second pass parses the "Server version:" line into major
 * and minor numbers on the WSProxyInfo. The constructor does all probing, in order: find the
 * binary, read properties, read the version. The getters only return the cached results, and
 * executeApacheCmd passes "-k" plus a command such as start or stop to the same binary.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ApacheWSManager {

	/**
	 * Holds the paths to the Windows Apache executable.
	 * The paths are searched in the order listed when
	 * attempting to verify the existence of the binary.
	 */
	private static final String[] ntBinPaths = { 
			"apache.exe",
			"bin/apache.exe",
			"bin/httpd.exe"};


	/**
	 * Holds the paths to the Un*x Apache executable.
	 * The paths are searched in the order listed when
	 * attempting to verify the existence of the binary.
	 */
	private static final String[] unixBinPaths = { 
			"bin/httpd",
			"/usr/sbin/httpd",
			"/usr/local/apache/bin/httpd",
			"/usr/apache/bin/httpd",
	};

	/**
	 * Holds the paths to the Un*x control script used
	 * to control the Apache server.
	 */
	private static final String[] unixScriptPaths = { 
			"bin/apachectl",
			"/usr/sbin/apachectl",
			"/etc/init.d/httpd",
			"/etc/init.d/apache",
			"/etc/rc.d/init.d/httpd",
			"/etc/rc.d/init.d/apache",
			"/sbin/init.d/apache",
			"/sbin/init.d/httpd",
			"/usr/local/apache/bin/apachectl",
			"/usr/apache/bin/apachectl",
	};
	
	/**
	 * Empty strings mean "not detected"; binPath becomes null when no binary is found.
	 */
	private String binPath = "";
	private String apacheVersion = "";
	private String mpm = "";
	private WSProxyInfo proxyInfo;
	public ApacheWSManager(WSProxyInfo info){
		this.proxyInfo = info;
		//locate the apache binary and query its properties
		binPath = getScriptPath();
		// Needs binPath from the previous step; any failure there, such as no binary, is printed
		// and leaves apacheVersion and mpm empty.
		setApacheProperties();
		try {
			// Version errors are only printed, leaving the major and minor numbers on proxyInfo as
			// they were.
			getApacheWSVersion();
		} catch (Exception e) {
			System.out.println("Failed finding out the apache version");
		}
	}

	public boolean executeApacheCmd(String cmdName){
		Runtime r = Runtime.getRuntime();
		Process proc = null;
		if(binPath == null){
			return false;
		}
		try{
			// Returns true whenever the process ran to completion, whatever its exit code.
			proc = r.exec(new String[] {binPath,"-k",cmdName});
			proc.waitFor();
		}catch(IOException e){
			return false;
		}catch(InterruptedException e){
			return false;
		}
		return true;
	}

	private File serverRoot = null;

	private void setApacheProperties(){
		try{
			Process proc;
			String[] command = new String[]{ binPath, "-V"};
			Runtime r = Runtime.getRuntime();
			proc = r.exec(command);
			InputStream is = proc.getInputStream();
			parseApacheProperties(is);
			proc.waitFor();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void parseApacheProperties(InputStream is){
		try{
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null ;

			// Stops once both values are set or output ends. For "Architecture:   64-bit", "32" is
			// tested first, so it yields "64" only because "32" is absent.
			while ((line = br.readLine()) != null && (apacheVersion.equals("") || mpm.equals(""))) {
				if(line.indexOf("Architecture:") != -1 && line.indexOf("32") != -1){
					apacheVersion = "32";
				}else if(line.indexOf("Architecture:") != -1 && line.indexOf("64") != -1){
					apacheVersion = "64";
				}
				// Case-insensitive; "Server MPM:     Worker" gives "worker", and winnt is tested
				// before worker and prefork.
				if(line.toLowerCase().indexOf("mpm:") != -1){
					if(line.toLowerCase().indexOf("winnt") != -1)
						mpm = "winnt";
					else if(line.toLowerCase().indexOf("worker") != -1)
						mpm = "worker";
					else if(line.toLowerCase().indexOf("prefork") != -1)
						mpm = "prefork";
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	private File getServerRoot() {
		if (serverRoot == null) {
			// Parent of the directory holding httpd.conf, e.g. /opt/apache/conf gives /opt/apache,
			// so "bin/httpd" resolves to /opt/apache/bin/httpd.
			serverRoot = new File(proxyInfo.getWebServerDir()).getParentFile();
		}
		return serverRoot;
	}


	private String getScriptPath() {
		String scriptPath = null;
		if( scriptPath == null ) {
			File f = null;
			String[] pathPtr = null;
			if(File.separatorChar == '\\'){
				//windows
				pathPtr = ntBinPaths;
			}else{ 
				//un*x
				pathPtr = unixBinPaths;
			}
			loop:
			for (int i=0;i<pathPtr.length;i++) { 
				// Entries starting with the separator are absolute; others resolve against the
				// server root, and the first existing regular file wins.
				if( pathPtr[i].charAt(0) == File.separatorChar )
					f = new File(pathPtr[i]);
				else
					f = new File(getServerRoot(), pathPtr[i]);
				if(f.isFile())
					scriptPath = f.getPath();
				else
					continue;
				break loop;
			}
		}
		return scriptPath;
	}
	
	void setApacheVersion(String apacheVersion) {
		this.apacheVersion = apacheVersion;
	}

	
	public String getApacheVersion(){
		return this.apacheVersion;
	}
	
	String getMPMType(){
		return mpm;
	}
	private boolean parseVersionStr(String verStr){
		if (verStr == null){
			return false;
		}
		// Splits on dots and spaces: "2.4.57 (Unix)" gives major 2 and minor 4; fewer than three
		// tokens leaves both unchanged.
		StringTokenizer tok = new StringTokenizer(verStr, ". ");
		if (tok.countTokens() >= 3) {
			proxyInfo.setWSMajorVersion(Integer.parseInt(tok.nextToken()));
			proxyInfo.setWSMinorVersion(Integer.parseInt(tok.nextToken()));
		}
		return false;
	}
	
	/**
	 * Determines what version of Apache we are running.
	 */
	void getApacheWSVersion() throws IOException, InterruptedException {
		// Passing env gives the child only this variable; for /opt/apache/bin/httpd it is
		// LD_LIBRARY_PATH=/opt/apache/lib.
		String line;
		// Set "LD_LIBRARY_PATH=path_to_httpd/lib"
		String[] env = new String[] { "LD_LIBRARY_PATH=" + 
				new File(new File(binPath).getParent()).getParent() + 
				File.separatorChar + "lib"
		};

		String[] command = new String[] { this.binPath, "-V"};


		// Run httpd -V
		Runtime r = Runtime.getRuntime();
		Process p = r.exec(command, env);

		BufferedReader in = new BufferedReader(
				new InputStreamReader(p.getErrorStream()));
		// Standard error is drained and echoed to the console before standard output is read.
		while( (line = in.readLine()) != null ){ //$NON-NLS-1$
			System.out.println(line);
		}

		in = new BufferedReader(
				new InputStreamReader(p.getInputStream()));

		while( (line = in.readLine()) != null ){ //$NON-NLS-1$
			int beginIndex;
			String VERSION_STRING = "Server version:"; //$NON-NLS-1$
			String APACHE_STRING = "Apache"; //$NON-NLS-1$
			String SLASH_STRING = "/"; //$NON-NLS-1$
			// Each search starts where the previous one matched, so "Server version: Apache/2.4.57
			// (Unix)" leaves the text after the slash; lines missing any marker are skipped.
			if( (beginIndex = line.indexOf(VERSION_STRING)) < 0 ||
					(beginIndex = line.indexOf(APACHE_STRING, beginIndex)) < 0 ||
					(beginIndex = line.indexOf(SLASH_STRING, beginIndex)) < 0
					)
				continue;
			beginIndex = beginIndex + SLASH_STRING.length();
			String wsVersionStr = line.substring(beginIndex);
			if( parseVersionStr(wsVersionStr)){
			}
			// Only the first matching line is used, whether or not it parsed.
			break;
		}

		p.waitFor();

	}

}
