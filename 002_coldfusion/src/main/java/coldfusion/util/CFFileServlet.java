/*
 * Maps a request's path info to a file under the temp cache's CFFileServlet folder and streams it
 * back. A shared single-thread scheduler and a recursive sweep remove such files later:
 * submitTaskForCleanup schedules a timed delete of one file or tree, and cleanupTempCache removes
 * files by age whenever it is called. doGet asks the runtime service for the folder on every
 * request, so it follows the current setting.
 */
package coldfusion.util;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the temporary files the server writes under "CFFileServlet" in its temp cache directory
 * (captchas, images written to the browser, charts), and deletes them once they expire.
 * Expiry times are in minutes.
 */
public class CFFileServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * One daemon thread runs all scheduled deletions in turn and does not keep the JVM alive.
     */
    private static final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CFFileServlet cleanup");
        t.setDaemon(true);
        return t;
    });

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File root = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), "CFFileServlet");
        String path = request.getPathInfo();
        File file = path == null ? null : new File(root, path);
        // Missing path info, anything that is not a regular file, and any path whose canonical
        // form lies outside the folder (for example through "..") all get 404.
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The content type comes from the servlet context by file name, with generic binary as the
        // fallback.
        String type = getServletContext().getMimeType(file.getName());
        response.setContentType(type != null ? type : "application/octet-stream");
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }

    /** Deletes the file (or folder) after the given number of minutes. */
    public static void submitTaskForCleanup(final File file, int minutes) {
        // Negative minutes count as zero, so the deletion runs as soon as the thread is free.
        cleaner.schedule(() -> delete(file), Math.max(0, minutes), TimeUnit.MINUTES);
    }

    /** Deletes the files in the folder (and its subfolders) older than the given number of minutes. */
    public static void cleanupTempCache(File dir, int minutes) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // The cutoff: with minutes 30, files last modified more than 30 minutes before now are
        // deleted; folders are walked but never removed.
        long oldest = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes);
        for (File f : files) {
            if (f.isDirectory())
                cleanupTempCache(f, minutes);
            else if (f.lastModified() < oldest)
                f.delete();
        }
    }

    /**
     * Children go first, since a folder must be empty to be deleted; failed deletions are not
     * reported.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }
}
