/*
 * Walks each application root recursively and passes the canonical path of every regular file to
 * the listener, which decides which files to process. A failure on one file is always logged. With
 * skipCFC true the walk continues past it; otherwise the exception is rethrown and the whole scan
 * stops.
 */
package coldfusion.rest.scanning;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import java.io.File;

/**
 * Simply the scanning for root resource classes with in an application
 * configuration. This is essentially the scan phase, but scanning only needs
 * CFCs, CFMs are not searched.
 *
 */
public class CFScanner {
	private static final Logger LOGGER = CFLogs.RESTSERVICE_LOG;
	private final File[] applicationRoot;
	private final boolean skipCFC;

	public CFScanner(File[] applicationRoot, boolean skipCFC) {
		this.applicationRoot = applicationRoot;
		this.skipCFC = skipCFC;
	}

	public void scan(CFRestResourceScannerListener scannerListener) {
		for(int i=0; i< applicationRoot.length;i++)
		{
			// listFiles returns null when the root is not a directory or cannot be read; that root
			// is then skipped.
			File[] files = applicationRoot[i].listFiles();
			if(files!=null){
			for (File file : files) {
				if (file.isDirectory()) {
					processDirectory(scannerListener, file);
				} else {
					processFile(scannerListener, file);
				}
			}
		}
		}
	}

	/**
	 * Recurses once per nesting level, handling files in the order listFiles returns them.
	 */
	private void processDirectory(CFRestResourceScannerListener scannerListener, File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		for (File file1 : files) {
			if (file1.isDirectory()) {
				processDirectory(scannerListener, file1);
			} else {
				processFile(scannerListener, file1);
			}
		}
	}

	private void processFile(CFRestResourceScannerListener scannerListener, File file) {
		try {
			// Canonical, so it matches the canonical roots the listener uses for prefix checks.
			String path = file.getCanonicalPath();
			if (scannerListener.onAccept(path)) {
				scannerListener.onProcess(path, null);
			}
		} catch (Throwable e) {
			LOGGER.error(RB.getString(this, "CFScanner.ExceptionOnScanningCFC", new Object[] { file.getName() }), e);
			// The listener wraps failures, so a ColdFusion ApplicationException, if any, is the
			// cause; its message and detail are logged separately.
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof ApplicationException) {
				StringBuilder sb = new StringBuilder();
				sb.append(((ApplicationException)cause).getMessage()).append(" ").append(((ApplicationException)cause).getDetail());
				LOGGER.error(sb.toString());
			}
			// With skipCFC false, RuntimeExceptions pass through unchanged and anything else is
			// wrapped with the file name.
			if (!skipCFC) {
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else {
					throw new RuntimeException(RB.getString(this, "CFScanner.ExceptionOnScanningCFC", new Object[] { file.getName() }), e);
				}
			}
		}
	}
}
