/*
 * Tells whether a file can't be written, judging a missing file by its folder.
 */
package coldfusion.tagext.io;

import java.io.File;

/** Checks on files and folders before they are written. */
public class DirFileUtils {

    /** Whether the file can't be written: an existing read-only file, or a new one in a read-only folder. */
    public static boolean isReadOnly(File file) {
        if (file.exists())
            return !file.canWrite();
        File dir = file.getAbsoluteFile().getParentFile();
        // A parent folder that is absent or doesn't exist counts as writable, so the result is
        // false.
        return dir != null && dir.exists() && !dir.canWrite();
    }
}
