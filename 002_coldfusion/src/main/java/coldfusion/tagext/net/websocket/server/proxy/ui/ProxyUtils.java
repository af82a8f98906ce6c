/*
 * Static helpers that locate, recreate and empty the per-server proxy config folder and copy proxy
 * modules from the class path into it. getWSProxyFilePath with reCreate calls deleteDirectory
 * before mkdirs, so a re-install always starts from an empty folder.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files of the WebSocket proxy configs: one folder per web server under
 * CFUSION_HOME/config/wsconfig/wsproxy (CFUSION_HOME is a system property, default the working
 * folder).
 */
public class ProxyUtils {

	private ProxyUtils(){
	}

	/**
	 * The config folder of a web server. With reCreate it is made afresh (emptied if it was
	 * there); without, null if it does not exist.
	 */
	public static String getWSProxyFilePath(String key, boolean reCreate) throws IOException{
		// A relative CFUSION_HOME is resolved against the working folder by getAbsoluteFile before
		// the key is appended as the last folder.
		File dir = new File(new File(System.getProperty("CFUSION_HOME", ".")).getAbsoluteFile(),
				"config"+File.separator+"wsconfig"+File.separator+"wsproxy"+File.separator+key);
		if(reCreate){
			deleteDirectory(dir.getPath());
			// mkdirs also creates missing parents such as wsconfig; when it returns false the
			// folder could not be made, and that becomes an IOException with the localized message
			// and the path.
			if(!dir.mkdirs())
				throw new IOException(WSProxyConfigurationFrame.message_bundle.getString("ProxyUtils.mkdir_error")+" "+dir); //$NON-NLS-1$
		}else if(!dir.isDirectory()){
			return null;
		}
		return dir.getPath();
	}

	/**
	 * Copies a module from the class path to a file; an existing file is kept unless overwrite.
	 */
	public static void extractProxy(String resource, String destination, boolean overwrite) throws IOException{
		File dest = new File(destination);
		// With overwrite false an existing destination is left untouched, so the copy below runs
		// only for a new file or an explicit overwrite.
		if(dest.exists() && !overwrite)
			return;
		InputStream in = ProxyUtils.class.getClassLoader().getResourceAsStream(resource);
		if(in == null)
			throw new FileNotFoundException(WSProxyConfigurationFrame.message_bundle.getString("ProxyUtils.no_module")+" "+resource); //$NON-NLS-1$
		try{
			// REPLACE_EXISTING lets Files.copy write over the file when overwrite is true; the
			// stream is closed in finally even if the copy fails.
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}finally{
			in.close();
		}
	}

	/**
	 * Deletes depth first: files, then subfolders recursively, then the folder itself. A missing
	 * path does nothing, because listFiles returns null and exists is false; any entry that can't
	 * be deleted throws an IOException carrying its path.
	 */
	public static void deleteDirectory(String path) throws IOException{
		File dir = new File(path);
		File[] files = dir.listFiles();
		if(files != null){
			for(File f : files){
				if(f.isDirectory())
					deleteDirectory(f.getPath());
				else if(!f.delete())
					throw new IOException(f.getPath());
			}
		}
		if(dir.exists() && !dir.delete())
			throw new IOException(path);
	}
}
