/*
 * Reads the optional "search" block of an application's ORM settings into an auto-index flag, an
 * analysis language and an index base directory, all settled in the constructor. With no usable
 * block, auto-indexing stays off and the language stays english. The index directory is resolved
 * from the block's indexdir, then from the admin-configured root, then from the server root. It is
 * then created or checked. Construction throws IndexDirectoryConfigurationException if that
 * directory cannot be made, is not a directory or is not writable. Resolution reads the current
 * FusionContext, so construction needs a request or application context in scope.
 */
package coldfusion.orm.search;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.File;
import java.util.Map;

public class ORMSearchSettings {

	public static final String SEARCH = "search";

	public static final String AUTOINDEX = "autoindex";

	public static final String LANGUAGE = "language";
	
	public static final String INDEXDIR = "indexdir";

	public static final String DEFAULT_LANGUAGE = "english";

	private boolean autoIndex = false;

	private String language = DEFAULT_LANGUAGE;

	private File indexBaseDir;

	/**
	 * Initializes the cfapplication settings.
	 * 
	 * @param ormSettings
	 */
	@SuppressWarnings("unchecked")
	public ORMSearchSettings(Map<String, Object> ormSettings) {
		Object searchObj = ormSettings.get(SEARCH);
		String indexDir = null;
		// A missing or non-Map search value keeps the defaults and leaves indexDir null, which
		// sends resolution to the admin or default path.
		if (searchObj != null && searchObj instanceof Map) {
			Map<String, Object> searchSetting = (Map<String, Object>) searchObj;
			// A missing autoindex entry yields false, the same as the field's default.
			autoIndex = getBooleanValue((String) searchSetting.get(AUTOINDEX), false);
			String languageStr = (String) searchSetting.get(LANGUAGE);
			// An empty language string is treated like a missing one, so "english" stays.
			if (languageStr != null && languageStr.length() > 0) {
				language = languageStr;
			}
			indexDir = (String) searchSetting.get(INDEXDIR);
		}
		resolveAndCreateIndexDir(indexDir);
	}

	public File getIndexBaseDir() {
		return indexBaseDir;
	}

	public String getLanguage() {
		return language;
	}

	public boolean isAutoIndex() {
		return autoIndex;
	}

	/**
	 * Matches "true" or "yes" in any case; "YES" gives true, while "1" or "on" give false. Only
	 * null falls back to defaultVal.
	 */
	private boolean getBooleanValue(String str, boolean defaultVal) {
		if (str == null) {
			return defaultVal;
		}
		return "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str);
	}
	
	private void resolveAndCreateIndexDir(String indexDir) {
		String baseIndexPath;
		
		if (indexDir != null) {
			// Treated as absolute when it starts with the platform separator or has a drive colon
			// at index 1, e.g. "C:\idx"; a one-character value such as "x" always counts as
			// relative.
			if (indexDir.length() > 1 && (indexDir.startsWith(File.separator) ||indexDir.charAt(1) == ':')) {
				//its absolute path or LFS on windows
				baseIndexPath = indexDir;
			} else { //apppath/indexdir
				String appLocation = FusionContext.getCurrent().getApplicationPath();
				// A relative value like "idx" becomes appPath + separator + "idx", e.g. "/www/app"
				// gives "/www/app/idx".
				baseIndexPath = appLocation + File.separator + indexDir;
			}
		} else if (ServiceFactory.getRuntimeService().getORMSearchIndexDirectory() != null && ServiceFactory.getRuntimeService().getORMSearchIndexDirectory().length() > 0) {
			// use path configured in admin
			String rootIndexPath = ServiceFactory.getRuntimeService().getORMSearchIndexDirectory();
			String appName = FusionContext.getCurrent().getApplicationName();
			// The application name is appended so each application gets its own subdirectory under
			// the shared admin root.
			baseIndexPath = rootIndexPath + File.separator + appName;
		} else {
		    //use default: cf root dir
		    String cfusionPath = ServiceFactory.getRuntimeService().getRootDir();
			String appName = FusionContext.getCurrent().getApplicationName();
			// Falls back to rootDir/ormindex/appName when neither indexdir nor an admin directory
			// is set; an empty admin string counts as unset.
			baseIndexPath =  cfusionPath + File.separator + "ormindex"
					+ File.separator + appName;
		}
		indexBaseDir = performSanityCheck(baseIndexPath);
	}
	
	/**
	 * Missing paths are created with parents; an existing path must be a directory. Either way the
	 * writability check still runs on the result.
	 */
	private File performSanityCheck(String dirPath) {
		File directory = new File(dirPath);
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				throw new IndexDirectoryConfigurationException(RB.getString(this, "indexDirCreationFailed", dirPath));
			}
		} else if (!directory.isDirectory()) {
			throw new IndexDirectoryConfigurationException(RB.getString(this, "IndexPathNotADirectory", dirPath));
		}
		
		if (!directory.canWrite()) {
			throw new IndexDirectoryConfigurationException(RB.getString(this, "indexDirNotwritable", dirPath));
		}
		return directory;
	}

	/**
	 * Unchecked, so the constructor can fail without declaring it; each message is looked up from
	 * resource keys with the path filled in.
	 */
	public static class IndexDirectoryConfigurationException extends RuntimeException {

		public IndexDirectoryConfigurationException(String message) {
			super(message);
		}

	}

}
