/*
 * Wraps a VFS FileObject in a java.io.File subclass so File-based code can use virtual files. The
 * superclass only stores the URI. Every operation that matters is overridden to ask the
 * FileObject, and VFS exceptions are mostly turned into the false, 0 or null results that File
 * uses for failure. Paths are always absolute URIs, so the absolute and canonical forms are the
 * object itself. Parents and children come back as new VFile instances around the provider's file
 * objects.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

/**
 * A java.io.File whose path is a virtual file system URL (ram://, s3://, zip:…). Every file
 * operation goes to the VFS file object, so code written against File works on any provider.
 */
public class VFile extends File {

    /**
     * Fixed at construction; every overridden method reads from it.
     */
    private final FileObject fileObject;

    public VFile(String url) throws FileSystemException {
        // Resolves through the shared factory manager, so s3 and the other registered schemes are
        // available.
        this(VFSFileFactory.getManager().resolveFile(url));
    }

    VFile(FileObject fileObject) {
        // File stores the URI as its path string; inherited methods that are not overridden, such
        // as equals, hashCode and compareTo, work on that stored string.
        super(fileObject.getName().getURI());
        this.fileObject = fileObject;
    }

    public FileObject getFileObject() {
        return fileObject;
    }

    /** The URL without the password, for messages. */
    public String getFriendlyName() {
        return fileObject.getName().getFriendlyURI();
    }

    public String getName() {
        return fileObject.getName().getBaseName();
    }

    public String getPath() {
        return fileObject.getName().getURI();
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public File getAbsoluteFile() {
        return this;
    }

    public String getCanonicalPath() {
        return getPath();
    }

    public File getCanonicalFile() {
        return this;
    }

    public boolean isAbsolute() {
        return true;
    }

    public String getParent() {
        File parent = getParentFile();
        return parent == null ? null : parent.getPath();
    }

    public File getParentFile() {
        try {
            FileObject parent = fileObject.getParent();
            // FileObject.getParent gives null at the root of the file system, and that null
            // reaches getParent as well.
            return parent == null ? null : new VFile(parent);
        } catch (FileSystemException e) {
            return null;
        }
    }

    public boolean exists() {
        try {
            return fileObject.exists();
        } catch (FileSystemException e) {
            return false;
        }
    }

    private FileType type() {
        try {
            // A missing file, or one whose state cannot be read, counts as IMAGINARY, so
            // isDirectory and isFile are both false for it.
            return fileObject.exists() ? fileObject.getType() : FileType.IMAGINARY;
        } catch (FileSystemException e) {
            return FileType.IMAGINARY;
        }
    }

    public boolean isDirectory() {
        // hasChildren is also true for FILE_OR_FOLDER types such as archive entries, not only
        // plain folders.
        return type().hasChildren();
    }

    public boolean isFile() {
        return type() == FileType.FILE;
    }

    public boolean isHidden() {
        try {
            return fileObject.isHidden();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean canRead() {
        try {
            return fileObject.isReadable();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean canWrite() {
        try {
            return fileObject.isWriteable();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public long length() {
        try {
            // Folders and missing files report 0, as File.length does.
            return isFile() ? fileObject.getContent().getSize() : 0L;
        } catch (FileSystemException e) {
            return 0L;
        }
    }

    public long lastModified() {
        try {
            // There is no existence check first; a failure gives 0, which is File's value for
            // unknown.
            return fileObject.getContent().getLastModifiedTime();
        } catch (FileSystemException e) {
            return 0L;
        }
    }

    public boolean setLastModified(long time) {
        try {
            fileObject.getContent().setLastModifiedTime(time);
            // True only means the provider accepted the new time without raising an error.
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean createNewFile() throws IOException {
        // Returns false when the file already exists, following the File contract; an IOException
        // from createFile passes through to the caller.
        if (exists()) {
            return false;
        }
        fileObject.createFile();
        return true;
    }

    public boolean delete() {
        try {
            return fileObject.delete();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean mkdir() {
        // Both methods behave alike because VFS createFolder also creates any missing ancestor
        // folders.
        return mkdirs();
    }

    public boolean mkdirs() {
        try {
            if (fileObject.exists()) {
                // An existing object gives false whatever its type, as File.mkdirs does.
                return false;
            }
            fileObject.createFolder();
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean renameTo(File dest) {
        try {
            // A local File destination is converted through the manager, so a virtual file can be
            // moved onto disk.
            FileObject target = dest instanceof VFile ? ((VFile) dest).fileObject
                    : VFSFileFactory.getManager().toFileObject(dest);
            // a folder moves with its contents (a provider's rename moves the folder object alone)
            if (isDirectory()) {
                // A folder is moved by creating the target folder, moving each child into it
                // recursively and then deleting the emptied source. The first child that fails
                // stops the move with false, and the children already moved stay where they are.
                target.createFolder();
                for (File c : listFiles())
                    if (!c.renameTo(new VFile(target.resolveFile(fileObject.getName().getRelativeName(((VFile) c).fileObject.getName()))))) return false;
                return delete();
            } else
                fileObject.moveTo(target);
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }

    public String[] list() {
        // Gives null, not an empty array, when the listing fails or this is not a folder, matching
        // File.list.
        File[] files = listFiles();
        if (files == null) {
            return null;
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    public String[] list(FilenameFilter filter) {
        File[] files = listFiles(filter);
        if (files == null) {
            return null;
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    public File[] listFiles() {
        // Non-folders give null, as the File contract requires, and a listing failure does too.
        if (!isDirectory()) {
            return null;
        }
        try {
            FileObject[] children = fileObject.getChildren();
            File[] files = new File[children.length];
            for (int i = 0; i < children.length; i++) {
                files[i] = new VFile(children[i]);
            }
            return files;
        } catch (FileSystemException e) {
            return null;
        }
    }

    public File[] listFiles(FilenameFilter filter) {
        File[] all = listFiles();
        if (all == null || filter == null) {
            return all;
        }
        List<File> kept = new ArrayList<File>();
        for (File f : all) {
            // The filter gets this folder and the child's base name, just as File passes them.
            if (filter.accept(this, f.getName())) {
                kept.add(f);
            }
        }
        return kept.toArray(new File[kept.size()]);
    }

    public File[] listFiles(FileFilter filter) {
        File[] all = listFiles();
        if (all == null || filter == null) {
            return all;
        }
        List<File> kept = new ArrayList<File>();
        for (File f : all) {
            if (filter.accept(f)) {
                kept.add(f);
            }
        }
        return kept.toArray(new File[kept.size()]);
    }

    public String toString() {
        // Returns the full URI, the same as getPath.
        return getPath();
    }
}
