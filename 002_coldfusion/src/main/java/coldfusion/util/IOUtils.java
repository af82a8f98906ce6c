/*
 * Static helpers over java.nio.file.Files and java.io.File for copying, recursive deletion, quiet
 * closing, and reading or saving streams; none of them keep state.
 */
package coldfusion.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class IOUtils {
    /**
     * The platform's line ending, read once when the class loads.
     */
    public static final String lineSeparator = System.getProperty("line.separator");

    /** Copies src over dest, keeping its modification time. */
    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Deletes a file, or a directory with everything under it; true if it is gone. */
    public static boolean delete(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        // Also true when the path never existed; a child that could not be deleted keeps its
        // folder in place, and the result is then false.
        return file.delete() || !file.exists();
    }

    public static void closeSilently(Closeable c) {
        try {
            // A null argument is accepted, and only IOException is swallowed.
            if (c != null)
                c.close();
        } catch (IOException ignored) {
        }
    }

    /** All the bytes of the stream, which is left open. */
    public static byte[] toByteArray(java.io.InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Writes the stream's bytes to file, creating its folder; the stream is closed. */
    public static void saveFile(File file, java.io.InputStream in) throws IOException {
        File dir = file.getParentFile();
        if (dir != null)
            dir.mkdirs();
        // The caller's stream is closed whether or not the copy succeeds, and an existing file is
        // replaced.
        try (java.io.InputStream src = in) {
            Files.copy(src, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
