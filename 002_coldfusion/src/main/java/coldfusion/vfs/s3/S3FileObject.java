/*
 * Maps a VFS file object onto an S3 bucket and key through a jets3t S3Service. The root has an
 * empty key and stands for the bucket itself; other names map to keys, and folders are keys ending
 * in "/". The state is the bucket (shared with the file system through setBucket), s3Obj (loaded
 * object details or a new unsaved object) and the folder flag. doAttach sets this state, and
 * exists() reruns doAttach on each call. Reads load s3Obj from the service, writes start from
 * createS3Object and go through S3OutputStream, and listing resolves each child key through the
 * file system root. Many service errors are swallowed, so a failed lookup reads as a missing
 * object.
 */
package coldfusion.vfs.s3;

import coldfusion.security.ESAPIUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSelector;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.BaseStorageItem;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.model.StorageOwner;

public class S3FileObject extends AbstractFileObject {

    private S3Service s3Service;
    private S3FileName rootName;
    private String s3Key;
    private S3Object s3Obj;
    private S3Bucket bucket;
    private String bucketName;
    private boolean folder;
    private static final boolean cached = true;

    public S3FileObject(final AbstractFileName name, final S3FileSystem fs, final S3FileName rootName) {
        super(name, fs);
        this.rootName = rootName;
        this.s3Service = fs.getS3Service();
        this.bucket = fs.getBucket();
        this.bucketName = fs.getBucketName();

        // The key is the path without its leading slash, so the root "/" gives the empty key that
        // stands for the bucket.
        String path = name.getPath();
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        this.s3Key = path;
        if (!this.s3Key.equals("")) {
            // Names typed FOLDER always get a trailing slash, so "/docs" as a folder maps to the
            // key "docs/".
            if (!this.s3Key.endsWith("/") && this.getName() != null && this.getName().getType().equals(FileType.FOLDER)) {
                this.s3Key += "/";
            }

        }
    }

    public StorageOwner getOwner(){
        // The bucket is loaded lazily. Null is returned when it still cannot be loaded.
        if(this.bucket == null){
            refreshBucket();
        }
        if(bucket!=null){
            return this.bucket.getOwner();
        }
        else
            return null;
    }

    public String getBucketLocation(){
        if(this.bucket == null){
            refreshBucket();
        }
        if(bucket!=null){
            String loc = this.bucket.getLocation();
            // A bucket with no location is reported as "US".
            return (loc == null) ? "US" : loc;
        }
        else
            return null;
    }

    /**
     * With no bucket, the bucket is loaded. With a bucket, it is checked again, which can clear
     * it. Object details are fetched only while s3Obj is null. A key with no object of its own is
     * a folder when keys lie below it (the key then gets its trailing slash); otherwise s3Obj stays
     * null and it is no folder, which exists() reads as missing.
     */
    @Override
    protected void doAttach() throws Exception {
        if(this.bucket == null){
            refreshBucket();
        }
        else{
            // check the bucket status
            checkBucketExists();
        }
        if(this.s3Key.length() > 0){
            if ( this.bucket != null ) {
                if (this.s3Obj == null){
                    try{
                        // A failed lookup is swallowed, so a missing key simply leaves s3Obj null.
                        this.s3Obj = this.s3Service.getObjectDetails(this.bucket, this.s3Key);
                    }
                    catch(S3ServiceException s3Ex){
                    }
                    String prefix = this.s3Key.endsWith("/") ? this.s3Key : this.s3Key + "/";
                    // With details found, the key is a folder only if it already ends in "/".
                    // Without details, a listing capped at one entry is enough to learn whether
                    // any key lies under the prefix.
                    if (this.s3Obj != null)
                        this.folder = this.s3Key.equals(prefix);
                    else if (this.s3Service.listObjects(this.bucketName, prefix, null, 1).length > 0) {
                        this.s3Key = prefix;
                        this.folder = true;
                    } else
                        this.folder = false;
                }
            }
        }
    }

    /**
     * The bucket is cleared only when the service answers null. Errors leave the current bucket in
     * place.
     */
    private void checkBucketExists(){
        try{
            S3Bucket bucket = this.s3Service.getBucket(bucketName);
            if(bucket == null){
                this.bucket = null;
            }
        }
        catch(S3ServiceException s3Ex){
        }

    }

    /**
     * Loads the bucket and fills in an unknown location. When getBucket gives null but the bucket
     * is still accessible, a bare S3Bucket is built from the name. The result is stored on the
     * file system so other objects share it. A ServiceException leaves the field as last set.
     */
    private void refreshBucket(){
        try{
            this.bucket = this.s3Service.getBucket(this.bucketName);
            if(this.bucket!=null && !this.bucket.isLocationKnown())
                this.bucket.setLocation(this.s3Service.getBucketLocation(this.bucketName));
            if(this.bucket == null && this.s3Service.isBucketAccessible(this.bucketName)){
                this.bucket = new S3Bucket(bucketName);
            }
            if (this.bucket != null)
                ((S3FileSystem)this.getFileSystem()).setBucket(this.bucket);
        }
        catch(ServiceException sEx){
        }
    }

    @Override
    protected FileType doGetType() throws Exception {
        // The folder flag from doAttach wins, then the type carried in the name. FILE is used only
        // when there is no name.
        if(this.folder){
            return FileType.FOLDER;
        }
        if(this.getName()!=null){
            return this.getName().getType();
        }

        else
            return FileType.FILE;
    }

    @Override
    public FileObject[] getChildren() throws FileSystemException {
        if(this.bucket == null){
            // Without a bucket, nothing can be listed, so the object is reported as not a folder.
            throw new FileSystemException("vfs.provider/list-children-not-folder.error", getName());
        }
        try{
            return doListChildrenResolved();
        }
        catch(Exception e){
            throw new FileSystemException(e);
        }
    }

    // Keys are returned unencoded
    public String[] doListChildren() throws Exception {
        // A null prefix lists the bucket root. The delimiter keeps the listing to direct children:
        // the keys right below the prefix and, as common prefixes, the sub-folders.
        String s3Parent = this.s3Key.length() == 0 ? null : this.s3Key;
        StorageObjectsChunk chunk = s3Service.listObjectsChunked(this.bucketName, s3Parent, "/", 1000, null, true);
        List<String> result = new ArrayList<String>();
        for (StorageObject s3Obj : chunk.getObjects()) {
            // The folder's own marker object, whose key equals the prefix, is dropped so a folder
            // is not its own child. For example, prefix "docs/" with "docs/", "docs/a.txt" and the
            // common prefix "docs/sub/" yields "docs/a.txt" and "docs/sub/".
            if (!s3Obj.getKey().equals(s3Parent)) {
                result.add(s3Obj.getKey());
            }
        }
        for (String subFolder : chunk.getCommonPrefixes()) {
            result.add(subFolder);
        }
        return result.toArray(new String[result.size()]);
    }


    /**
     * Keys are full paths from the bucket root, so they are resolved through the file system
     * rather than relative to this object.
     */
    public FileObject[] doListChildrenResolved() throws Exception {
        String[] keys = doListChildren();
        FileObject[] result = new FileObject[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Keys are URL-encoded before resolving, and form-style "+" becomes "%20", so "my
            // file.txt" resolves as "my%20file.txt". The encoded slash is put back, so a key
            // resolves below its folders, and a sub-folder keeps its trailing slash.
            result[i] = getFileSystem().resolveFile(ESAPIUtils.encodeForURL(keys[i], false).replace("+", "%20").replace("%2F", "/"));
        }
        return result;
    }

    @Override
    public FileObject[] findFiles(final FileSelector Selector) throws FileSystemException {

        List list = new ArrayList();
        // Only the direct children are tested. Each is shown to the selector with the root as base
        // folder and depth 0, and every child the selector includes is added to the list.
        findFiles(Selector, true, list);
        return (FileObject[]) list.toArray(new FileObject[list.size()]);
    }

    public void findFiles(final FileSelector Selector, final boolean depthwise, final List Selected) throws FileSystemException {
        S3FileSelectInfo fileInfo = new S3FileSelectInfo(getFileSystem().getRoot());
        FileObject[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            FileObject child = children[i];
            // One select-info instance is reused, with the file swapped for each child.
            fileInfo.setFile(child);

            try {
                if (Selector.includeFile(fileInfo))
                    Selected.add(child);
            }
            catch (Exception e) {
                throw new FileSystemException(e);
            }
        }
    }

    @Override
    protected long doGetContentSize() throws Exception {
        // The size comes from loaded details. It is -1 when no details are held.
        if(this.s3Obj != null){
            return this.s3Obj.getContentLength();
        }
        else
            return -1;
    }

    @Override
    protected InputStream doGetInputStream() throws Exception {
        // The fetched object replaces s3Obj, so later size and metadata reads see this download.
        // Without a loaded bucket, the bucket name is used instead.
        if (this.bucket != null)
            this.s3Obj = s3Service.getObject(this.bucket, this.s3Key);
        else
            this.s3Obj = s3Service.getObject(this.bucketName, this.s3Key);
        return this.s3Obj.getDataInputStream();
    }

    public boolean delete() throws FileSystemException {
        // Any failure becomes false instead of an exception. True is also returned when doDelete
        // matched no case and removed nothing.
        try {
            doDelete();
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    protected void doDelete() throws Exception {
        // An object with details is deleted. With no details, only the root key deletes the bucket
        // and clears the bucket shared with the file system. A folder with no marker object is
        // left alone.
        if (this.s3Obj != null) {
            this.s3Service.deleteObject(this.bucket, this.s3Key);
            this.s3Obj = null;
        }
        else if (this.s3Key.length() == 0) {
            this.s3Service.deleteBucket(this.bucket);
            this.bucket = null;
            ((S3FileSystem)this.getFileSystem()).setBucket(null);
        }
    }

    protected void doRename(FileObject newfile) throws Exception {
        // Renaming needs loaded details on the source and an S3 target. The target is attached
        // first so it keeps existing details or gets a new object to receive the key. s3Obj is
        // then cleared because the old key no longer holds this object.
        if ((this.s3Obj != null) && ((newfile instanceof S3FileObject))) {
            S3FileObject s3File = (S3FileObject)newfile;

            s3File.doAttach();
            if (s3File.s3Obj == null) s3File.createS3Object();
            this.s3Service.renameObject(this.bucket.getName(), this.s3Key, s3File.s3Obj);

            this.s3Obj = null;
        }
    }

    /**
     * The bucket root with no bucket yet creates the bucket; a key that is not there yet gets a
     * folder object. In every other case this does nothing.
     */
    public void createFolder() throws FileSystemException {
        if ((this.s3Key.length() == 0) && (this.bucket == null))
            try {
                this.s3Service.createBucket(this.bucketName);
                // Refreshing after creation stores the new bucket on this object and on the file
                // system.
                refreshBucket();
            }
            catch (S3ServiceException s3Ex) {
                throw new FileSystemException(s3Ex);
            }
        else if ((this.s3Key.length() > 0) && !exists())
            try {
                doCreateFolder();
            }
            catch (Exception ex) {
                throw new FileSystemException(ex);
            }
    }

    /**
     * Folder objects are keys ending in a slash, marked by content type.
     */
    protected void doCreateFolder() throws Exception {
        if (this.s3Key.length() > 0) {
            // "docs" becomes the key "docs/".
            if (!this.s3Key.endsWith("/")) this.s3Key += "/";
            createS3Object();
            this.s3Obj.setContentType("application/x-directory");
            // The stored result replaces the local object, so later reads use the details the
            // service returned.
            this.s3Obj = this.s3Service.putObject(this.bucket, this.s3Obj);
            this.folder = true;
        }
        else {
            this.s3Service.createBucket(this.bucketName);
        }
    }

    protected long doGetLastModifiedTime() throws Exception {
        // -1 when no details are loaded.
        if (this.s3Obj != null) {
            return this.s3Obj.getLastModifiedDate().getTime();
        }
        return -1L;
    }

    protected boolean doSetLastModifiedTime(long modtime) {
        try {
            // Only the in-memory details change; nothing is sent to the service here. True is
            // returned even when no object is held.
            if (this.s3Obj != null) {
                this.s3Obj.setLastModifiedDate(new Date(modtime));
            }
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Holds object metadata for keys and bucket metadata for the root, and stays empty otherwise:
     * the HTTP headers and the user metadata, without the client's own service entries.
     */
    protected Map doGetAttributes() throws Exception {
        Map map = new HashMap();
        if ((this.s3Key.length() > 0) && (this.s3Obj != null))
            putMetadata(map, this.s3Obj);
        else if ((this.s3Key.length() == 0) && (this.bucket != null)) {
            putMetadata(map, this.bucket);
        }
        return map;
    }

    /**
     * Nested map values and keys that also appear in the service metadata map are left out.
     */
    private static void putMetadata(Map map, BaseStorageItem item) {
        Map service = item.getServiceMetadataMap();
        for (Map.Entry<String, Object> e : item.getMetadataMap().entrySet()) {
            if (!(e.getValue() instanceof Map) && !service.containsKey(e.getKey()))
                map.put(e.getKey(), e.getValue());
        }
    }

    protected void doSetAttribute(String attrName, Object value)
            throws Exception {
        // Values are cast to String and kept in memory on the object, or on the bucket for the
        // root. A non-root key without details takes no attribute.
        if (this.s3Obj != null)
            this.s3Obj.addMetadata(attrName, (String)value);
        else if (this.s3Key.length() == 0)
            this.bucket.addMetadata(attrName, (String)value);
    }

    protected OutputStream doGetOutputStream(boolean bAppend)
            throws Exception {
        // a new object: the details of one already there carry its old length into the upload
        createS3Object();
        // The append flag is passed through to the stream along with the fresh object.
        return new S3OutputStream(this.s3Obj, this.s3Service, this.bucket, bAppend);
    }

    public void createS3Object() {
        // Replaces any loaded details with a new, unsaved object stamped with the current time.
        this.s3Obj = new S3Object(this.bucket, this.s3Key);
        this.s3Obj.setLastModifiedDate(new Date());
    }

    @Override
    public FileObject getParent() throws FileSystemException {
        // Every object other than the root reports the root as its parent. The root reports none.
        FileObject root = getFileSystem().getRoot();
        if (root == this) return null;
        return root;
    }

    @Override
    public boolean exists() throws FileSystemException {
        try{
            doAttach();
        }
        catch(Exception exception){
            throw new FileSystemException(exception);
        }
        // The root exists when a bucket is held. A key exists when it has details or is a folder.
        if(this.s3Key.length() == 0){
            return this.bucket !=null;
        }
        return this.s3Obj != null || this.folder;
    }

    public void setACL(AccessControlList acl) throws Exception {
        // Attaching first loads the bucket if needed. A key gets an object ACL and the root gets a
        // bucket ACL.
        doAttach();
        if(s3Key.length() > 0){
            this.s3Service.putObjectAcl(this.bucketName, s3Key, acl);
        }
        else{
            this.s3Service.putBucketAcl(bucketName, acl);
        }
    }

    public AccessControlList getACL() throws org.jets3t.service.ServiceException{
        if(s3Key.length() > 0){
            return this.s3Service.getObjectAcl(this.bucketName, s3Key);
        }
        else{
            return this.s3Service.getBucketAcl(bucketName);
        }
    }

    public void updateMetadata() throws org.jets3t.service.ServiceException, Exception{
        // The ACL is read before the metadata write and written back after it, so the object or
        // bucket ends with the ACL it had.
        AccessControlList ac = null;
        if(s3Key.length() > 0){
            ac = this.s3Service.getObjectAcl(this.bucketName, s3Key);
        }
        else{
            ac = this.s3Service.getBucketAcl(bucketName);
        }
        if(this.s3Obj != null){
            this.s3Service.updateObjectMetadata(this.bucketName, this.s3Obj);
        }
        setACL(ac);
    }

    public S3Object getS3Object(){
        return this.s3Obj;
    }

    public S3Service getS3Service(){
        return this.s3Service;
    }

    /**
     * A mutable select-info whose file is replaced for each candidate, with the depth always 0.
     */
    private static class S3FileSelectInfo
            implements FileSelectInfo {
        private FileObject baseFolder;
        private FileObject file;

        public S3FileSelectInfo(FileObject baseFolder) {
            this.baseFolder = baseFolder;
        }

        public FileObject getBaseFolder() {
            return this.baseFolder;
        }

        public FileObject getFile() {
            return this.file;
        }

        public void setFile(FileObject file) {
            this.file = file;
        }

        public int getDepth() {
            return 0;
        }
    }
}
