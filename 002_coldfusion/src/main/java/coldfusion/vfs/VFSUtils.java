package coldfusion.vfs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ram.RamFileSystemConfigBuilder;

/**
 * Use of the in-memory file system (ram://): whether it is there, its size limit, and the bytes
 * its files use and leave free. The sizes are given as text.
 */
public class VFSUtils {

    /** The in-memory file system as the application sees it. */
    public static Map getVFSMetaData() {
        // Delegates to the server-wide figures.
        return getGlobalVFSMetaData();
    }

    /** The in-memory file system of the server. */
    public static Map getGlobalVFSMetaData() {
        Map data = new HashMap();
        // The limit starts out as the value from default options, so a figure is reported even
        // when ram is disabled.
        long limit = RamFileSystemConfigBuilder.getInstance().getMaxSize(new FileSystemOptions());
        long used = 0;
        boolean enabled;
        try {
            enabled = VFSFileFactory.getManager().hasProvider("ram");
            if (enabled) {
                FileObject root = VFSFileFactory.getManager().resolveFile("ram:///");
                // Once ram is available, the limit is replaced by the one configured on the root's
                // own file system.
                limit = RamFileSystemConfigBuilder.getInstance().getMaxSize(root.getFileSystem().getFileSystemOptions());
                used = size(root);
            }
        } catch (FileSystemException e) {
            // Any VFS failure reports ram as disabled; Used then stays at 0.
            enabled = false;
        }
        data.put("Enabled", Boolean.valueOf(enabled));
        data.put("Limit", String.valueOf(limit));
        data.put("Used", String.valueOf(used));
        // Free is clamped at zero: a limit of 100 and 150 used gives "0".
        data.put("Free", String.valueOf(Math.max(0, limit - used)));
        return data;
    }

    private static long size(FileObject f) throws FileSystemException {
        // A missing object counts as 0, a file as its content size, and a folder as the sum of its
        // children, found by recursion.
        if (!f.exists()) {
            return 0;
        }
        if (f.getType() == FileType.FILE) {
            return f.getContent().getSize();
        }
        long total = 0;
        FileObject[] children = f.getChildren();
        for (int i = 0; i < children.length; i++) {
            total += size(children[i]);
        }
        return total;
    }
}
