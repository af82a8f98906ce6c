/*
 * Routes store operations on a URL to a scheme-specific implementation. Each static operation
 * builds a VFile from the URL, reads its scheme, looks up the registered service and calls the
 * matching abstract method, bracketing the call with request-monitor start and end events. The
 * registry is a static map keyed by lowercased scheme and gets the s3 service when the class is
 * initialized. FileSystemException from resolving the URL is wrapped as StoreOperationException.
 */
package coldfusion.store;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationException;
import coldfusion.vfs.VFile;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileSystemException;
import org.jets3t.service.ServiceException;

public abstract class StoreService {

	/**
	 * Keyed by lowercased scheme, so lookups for "S3" and "s3" reach the same entry.
	 */
	private static Map<String, StoreService> services = new HashMap<String, StoreService>();

	//register the built in StoreService(s)
	static {
		//register S3StoreService
		StoreService.register("s3", new S3StoreService());
	}

	/**
	 * A null service is ignored, and registering an existing scheme replaces the earlier service.
	 */
	public static void register(String scheme, StoreService storeService) {
		if (storeService != null) {
			services.put(scheme.toLowerCase(), storeService);
		}
	}

	/**
	 * Never returns null: an unknown scheme raises StoreServiceNotFoundException with the scheme
	 * as given.
	 */
	public static StoreService getStoreService(String scheme) {
		StoreService storeService = services.get(scheme.toLowerCase());
		if (storeService == null) {
			throw new StoreServiceNotFoundException(scheme);
		}
		return storeService;
	}

	public static void setAccessControlList(String url, Object acl)  {
		RequestMonitorEventProcessor.onFunctionStart("setAccessControlList");
		try {
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			storeService.setAccessControlList(url, vfile, acl);
		} catch (FileSystemException e) {
			throw new StoreOperationException(e);
		} finally {
			// Runs on success and on failure alike, so each onFunctionStart has a matching
			// onFunctionEnd.
			RequestMonitorEventProcessor.onFunctionEnd("setAccessControlList");
		}
	}

	public static Object getAccessControlList(String url)  {
		RequestMonitorEventProcessor.onFunctionStart("getAccessControlList");
		try {
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			return storeService.getAccessControlList(url, vfile);
		} catch (ServiceException se) {
			throw new StoreOperationException(se);
		} catch (FileSystemException e) {
			throw new StoreOperationException(e);
		} finally {
			RequestMonitorEventProcessor.onFunctionEnd("getAccessControlList");
		}
	}

	public static void addAccessControlList(String url, Object acl)  {
		RequestMonitorEventProcessor.onFunctionStart("addAccessControlList");
		try {
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			storeService.addAccessControlList(url, vfile, acl);
		} catch (FileSystemException e) {
			throw new StoreOperationException(e);
		} finally {
			RequestMonitorEventProcessor.onFunctionEnd("addAccessControlList");
		}
	}

	public static void setMetadata(String url, Map metadata)  {
		RequestMonitorEventProcessor.onFunctionStart("setMetadata");
		try {
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			storeService.setMetadata(url, vfile, metadata);
		} catch (FileSystemException e) {
			throw new StoreOperationException(e);
		} finally {
			RequestMonitorEventProcessor.onFunctionEnd("setMetadata");
		}
	}

	public static Map getMetadata(String url)  {
		RequestMonitorEventProcessor.onFunctionStart("getMetadata");
		try {
			VFile vfile = new VFile(url);
			String scheme = vfile.getFileObject().getName().getScheme();
			StoreService storeService = getStoreService(scheme);
			return storeService.getMetadata(url, vfile);
		} catch (FileSystemException e) {
			throw new StoreOperationException(e);
		} finally {
			RequestMonitorEventProcessor.onFunctionEnd("getMetadata");
		}
	}

	/**
	 * Implementations receive both the raw URL and the VFile already resolved from it.
	 */
	public abstract void setAccessControlList(String url, VFile vfile, Object acl);
	public abstract Object getAccessControlList(String url, VFile vfile) throws ServiceException;
	public abstract void setMetadata(String url, VFile vfile, Map metadata);
	public abstract Map getMetadata(String url, VFile vfile);
	public abstract void addAccessControlList(String url, VFile vfile, Object acl);


	/**
	 * Wraps S3 and file-system failures so callers see one ApplicationException type.
	 */
	public static class StoreOperationException extends ApplicationException {
		public StoreOperationException() {}

		public StoreOperationException(Throwable e) {
			super(e);
		}
	}

	/**
	 * scheme is kept exactly as passed, before lowercasing.
	 */
	public static class StoreServiceNotFoundException extends ApplicationException {
		public String scheme;
		public StoreServiceNotFoundException(String scheme) {
			this.scheme = scheme;
		}
	}

}
