/*
 * Implements the cfdirectory tag. Attribute setters store values in fields, and doStartTag runs
 * the chosen action once and returns SKIP_BODY. The action string, compared case-insensitively,
 * picks listing, creating, deleting, renaming or copying a directory, mostly through FileUtils;
 * listing puts a FileListTable into page scope under the name attribute. Before any action the
 * request timeout is checked, and a mode attribute is rejected for virtual file system paths.
 * Creating the root of an S3 path makes a bucket using the storeLocation and storeACL fields, and
 * release restores every field to its default.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.store.S3StoreService;
import coldfusion.store.StoreService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;
import coldfusion.vfs.s3.S3FileObject;

import java.io.File;
import java.io.IOException;
import java.security.Permission;

import javax.servlet.jsp.JspException;

import org.apache.commons.vfs2.FileObject;

/**
 *
 * This tag manipulates directories
 */

public class DirectoryTag extends GenericTag {
    /**
     * Shared permission object that getPermission returns for every instance of this tag.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfdirectory");

    /**
     * Value of mode when no mode attribute is given; the create action still passes it to
     * FileUtils.setUnixModes in that case.
     */
    protected static final int DEF_MODE = -1;

    /**
     * Values for the type field, which doStartTag passes to FileListTable.populate to pick
     * directories, files or both when listing.
     */
    protected static final int TYPE_ALL = 0;

    protected static final int TYPE_DIR = 1;

    protected static final int TYPE_FILE = 2;

    // attribute fields for directory
    protected String action = "List";

    protected String directory;

    protected String destination;

    protected String name;

    protected String filter;

    protected int mode = DEF_MODE;

    protected String sort;

    protected String newdirectory;

    protected boolean recurse = false;

    protected String listinfo;

    protected int type = TYPE_ALL;

    /**
     * Records whether setMode was called, because validateAttributes must reject any explicit mode
     * on a virtual file path, even one equal to DEF_MODE.
     */
    private boolean modePresent = false;
    private String storeLocation;
    private Object storeACL;

    protected Permission getPermission() {
        return tp;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public String getAction() {
        return action;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSort() {
        return sort;
    }

    public void setNewdirectory(String newdirectory) {
        this.newdirectory = newdirectory;
    }

    public String getNewdirectory() {
        return newdirectory;
    }

    public void setMode(int mode) {
        // Set before storing the value so that validateAttributes sees the attribute as present.
        modePresent = true;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setListinfo(String listinfo) {
        this.listinfo = listinfo;
    }

    public String getListinfo() {
        return listinfo;
    }

    /**
     * Matching ignores case, so "DIR" gives TYPE_DIR; any other string, null included, throws
     * InvalidTypeAttributeException.
     */
    public void setType(String type) {
        if ("dir".equalsIgnoreCase(type)) {
            this.type = TYPE_DIR;
        } else if ("file".equalsIgnoreCase(type)) {
            this.type = TYPE_FILE;
        } else if ("all".equalsIgnoreCase(type)) {
            this.type = TYPE_ALL;
        } else {
            throw new InvalidTypeAttributeException(type);
        }
    }

    public void setStoreLocation(String storeLocation) {
        this.storeLocation = storeLocation;
    }

    public void setStoreACL(Object storeAcl) {
        this.storeACL = storeAcl;
    }

    /**
     * Restores each field to its declared default, modePresent included, so a reused handler keeps
     * no attribute from its previous use.
     */
    public void release() {
        action = "List";
        directory = null;
        destination = null;
        name = null;
        filter = null;
        mode = DEF_MODE;
        modePresent = false;
        sort = null;
        newdirectory = null;
        recurse = false;
        listinfo = null;
        type = TYPE_ALL;
        storeLocation = null;
        storeACL = null;
        super.release();
    }

    @Override
    public int doStartTag() throws JspException {
        // On Windows a bare drive such as "C:" gets a separator appended and becomes "C:\", so the
        // root of the drive is used.
        if ((directory.length() == 2) && (directory.charAt(1) == ':')
                && (File.separatorChar == '\\'))
            directory = directory.concat(File.separator);

        // check if timeout has happened and throw RequestTimeoutException
        checkTimeout();

        // Validate attributes
        validateAttributes(directory);

        if ("list".equalsIgnoreCase(action)) {
            File[] files;
            try {
                // A directory that FileUtils reports as invalid produces an empty listing rather
                // than an error.
                files = FileUtils.listFiles(directory, recurse, filter, sort);
            } catch (FileUtils.InvalidDirectoryException e) {
                files = new File[0];
            }

            String dirpath;
            File f = new File(directory);
            // If resolving the absolute path throws, the table is labelled with the directory
            // string as given.
            try {
                dirpath = f.getAbsolutePath();
            } catch (Exception ex) {
                dirpath = directory;
            }
            FileListTable table = new FileListTable(dirpath, recurse);
            // listinfo "name" (any case) asks populate for names only; any other value, or none,
            // gives the full listing.
            boolean listNamesOnly = "name".equalsIgnoreCase(listinfo);
            table.populate(files, listNamesOnly, type);
            pageContext.setAttribute(name, table);
        } else if ("create".equalsIgnoreCase(action)) {
            // On S3 a bucket path creates the bucket with the store location and ACL. Other VFS
            // paths, folders in a bucket too, get a plain directory, and mode is never applied to them.
            File dir = VFSFileFactory.getFileObject(directory);
            if (dir instanceof VFile) {
                VFile vfile = (VFile)dir;
                FileObject fileObject = vfile.getFileObject();
                // A name depth of 0 means the path is the bucket itself rather than a folder
                // inside it.
                if (fileObject instanceof S3FileObject && fileObject.getName().getDepth() == 0) {
                    createS3Bucket(vfile);
                } else {
                    FileUtils.createDirectory(directory);
                }
            } else {/* create directory with specified mode */
                FileUtils.createDirectory(directory);
                try {

                    // With no mode attribute this receives DEF_MODE.
                    FileUtils.setUnixModes(directory, mode);
                } catch (IOException e) {
                    // failures to set the mode are ignored
                }
            }

        } else if ("delete".equalsIgnoreCase(action)) {
            // recurse also controls whether a non-empty directory may be removed.
            FileUtils.deleteDirectory(directory, recurse);
        } else if ("rename".equalsIgnoreCase(action)) {
            FileUtils.renameDirectory(directory, newdirectory);
        } else if ("copy".equalsIgnoreCase(action)) {
            // Copy checks the source, creates the destination, then copies with the destination
            // path before the source path, both resolved to full paths against the page.
            FileUtils.verifyFile(directory);
            FileUtils.createDestination(destination);
            FileUtils.copyDirectory(recurse, filter, Utils.getFileFullPath(destination, pageContext),
                    Utils.getFileFullPath(directory, pageContext));
        } else
            throw new InvalidCFFileActionException(action);
        // The body of the tag is never evaluated; all work happens in this method.
        return SKIP_BODY;
    }

    private void createS3Bucket(VFile vfile) {
        // The store registered as "s3" is cast to S3StoreService to reach createBucket.
        S3StoreService storeService = (S3StoreService)StoreService.getStoreService("s3");
        storeService.createBucket(vfile, storeLocation, storeACL);
    }

    /* validations common to file and directory tags */
    private void validateAttributes(String path) {
        // A null path skips the check.
        if (path != null) {
            if (VFSFileFactory.checkIfVFile(path)) {
                if (modePresent) {
                    throw new FileTag.ModeNotSupportedException();
                }
            }
        }
    }

    /**
     * Method checks whether request has timed out or not.
     */
    public void checkTimeout() throws RequestTimedOutException {
        // Thrown with this tag's name so the error identifies which tag hit the timeout.
        if (RequestMonitor.isRequestTimedOut()) {
            throw new RequestTimedOutException(tagNameFromClass());
        }
    }

    // - CF DIRECTORY EXCEPTIONS
    /**
     * Exception if the action passed to a directory tag is not a valid type.
     * e.g., it is not 'List', 'Create', 'Delete', 'Rename', or 'Copy'.
     */
    public static class InvalidCFFileActionException extends ApplicationException {
        /**
         * The action string that matched none of the supported actions.
         */
        private String action;

        InvalidCFFileActionException(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * Exception for invalid 'type' attributes in CFDIRECTORY.
     */
    public static class InvalidTypeAttributeException extends ApplicationException {

        /**
         * The type attribute value that setType rejected.
         */
        public String value;

        public InvalidTypeAttributeException(String value) {
            this.value = value;
        }
    }
}
