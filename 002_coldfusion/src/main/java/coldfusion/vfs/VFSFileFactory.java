/*
 * Decides whether a path names a virtual file, meaning its scheme is served by a VFS provider, and
 * builds a VFile or a plain java.io.File to match. Streams are opened either through the VFS
 * content of the file object or through FileInputStream and FileOutputStream. Every virtual path
 * is resolved through a single manager created lazily, and callers should go through getFileObject
 * and the stream methods so virtual paths keep working.
 */
package coldfusion.vfs;

import coldfusion.runtime.ApplicationException;
import coldfusion.vfs.s3.S3FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Hands out a File for a path: a VFile when the path is a URL of a virtual file system that the
 * manager knows (ram://, zip:, s3://…), a plain File otherwise. The shared manager is the VFS
 * standard one with the s3 provider registered on it.
 */
public class VFSFileFactory {

    /**
     * Set once under the class lock by getManager and then shared across the whole process.
     */
    private static FileSystemManager manager;

    public static synchronized FileSystemManager getManager() throws FileSystemException {
        if (manager == null) {
            // VFS.getManager returns the library's process-wide manager, so the s3 provider added
            // here is visible to every other user of it.
            FileSystemManager m = VFS.getManager();
            // The hasProvider check keeps the provider from being added twice. The cast holds for
            // the library's standard manager, which extends DefaultFileSystemManager.
            if (!m.hasProvider("s3")) {
                ((DefaultFileSystemManager) m).addProvider("s3", new S3FileProvider());
            }
            manager = m;
        }
        return manager;
    }

    /**
     * True when the path starts with a scheme that a VFS provider serves. "file" and one-letter
     * schemes (Windows drives) are local paths.
     */
    public static boolean checkIfVFile(String path) {
        if (path == null) {
            return false;
        }
        // Trimming keeps leading spaces from hiding the scheme; extractScheme gives null when
        // there is none.
        String scheme = UriParser.extractScheme(path.trim());
        // "C:\\dir" yields the scheme "c", so drive letters stay local paths, and file: paths are
        // also left to plain File.
        if (scheme == null || scheme.length() < 2 || scheme.equalsIgnoreCase("file")) {
            return false;
        }
        try {
            return getManager().hasProvider(scheme.toLowerCase());
        } catch (FileSystemException e) {
            // If the manager cannot be created, every path is treated as local.
            return false;
        }
    }

    public static File getFileObject(String path) {
        if (!checkIfVFile(path)) {
            return new File(path);
        }
        try {
            return new VFile(path.trim());
        } catch (FileSystemException e) {
            // A resolution failure is wrapped together with the path it concerns, so it surfaces
            // as an application error.
            throw new VFSFileException(path, e);
        }
    }

    public static File getFileObject(File parent, String child) {
        if (parent instanceof VFile) {
            // A virtual parent is joined as a URL string, not through File's separator rules.
            return getFileObject(parent.getPath(), child);
        }
        return new File(parent, child);
    }

    public static File getFileObject(String parent, String child) {
        if (!checkIfVFile(parent)) {
            return new File(parent, child);
        }
        String p = parent.trim();
        return getFileObject(p.endsWith("/") ? p + child : p + "/" + child);
    }

    public static InputStream getInputStream(String path) throws IOException {
        return getInputStream(getFileObject(path));
    }

    public static InputStream getInputStream(File file) throws IOException {
        if (file instanceof VFile) {
            // The stream comes from the provider's file content; the caller is responsible for
            // closing it.
            return ((VFile) file).getFileObject().getContent().getInputStream();
        }
        return new FileInputStream(file);
    }

    public static OutputStream getOutputStream(String path) throws IOException {
        return getOutputStream(getFileObject(path));
    }

    public static OutputStream getOutputStream(File file) throws IOException {
        if (file instanceof VFile) {
            return ((VFile) file).getFileObject().getContent().getOutputStream();
        }
        return new FileOutputStream(file);
    }

    /**
     * An ApplicationException that carries the path that failed to resolve.
     */
    public static class VFSFileException extends ApplicationException {
        public String path;

        public VFSFileException(String path, Throwable cause) {
            super(cause);
            this.path = path;
        }
    }
}
