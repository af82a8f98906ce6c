/*
 * A VFS file system for one bucket, built by the s3 provider. It holds the S3Service client, the
 * root name carrying the bucket name, and the bucket object itself. createFile builds an
 * S3FileObject for each path, and every one of them shares this instance's service and bucket.
 * createBucket replaces the bucket held here, so file objects see the new bucket afterwards.
 */
package coldfusion.vfs.s3;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.StorageOwner;

/**
 * One bucket seen as a file system. The bucket may be null while it does not exist yet; the file
 * objects share the one held here.
 */
public class S3FileSystem extends AbstractFileSystem {

    private final S3Service s3Service;
    private final S3FileName rootName;
    /**
     * Mutable and null until the bucket exists; setBucket and createBucket update it.
     */
    private S3Bucket bucket;

    public S3FileSystem(S3Service s3Service, S3FileName rootName, S3Bucket bucket, FileSystemOptions opts) {
        // null is passed as the parent layer, since a bucket is not layered over another file.
        super(rootName, null, opts);
        this.s3Service = s3Service;
        this.rootName = rootName;
        this.bucket = bucket;
    }

    protected FileObject createFile(AbstractFileName name) throws Exception {
        // Every file object also gets the root name so it can tell which bucket it belongs to.
        return new S3FileObject(name, this, rootName);
    }

    protected void addCapabilities(Collection<Capability> caps) {
        // The capabilities come from the provider's shared set, so they are the same for every
        // bucket.
        caps.addAll(S3FileProvider.capabilities);
    }

    public S3Service getS3Service() {
        return s3Service;
    }

    public S3Bucket getBucket() {
        return bucket;
    }

    public void setBucket(S3Bucket bucket) {
        this.bucket = bucket;
    }

    public String getBucketName() {
        // Read from the root name, so it works even while the bucket object is null.
        return rootName.getBucket();
    }

    public StorageOwner getAccountOwner() throws ServiceException {
        return s3Service.getAccountOwner();
    }

    /**
     * Creates the bucket in the given location, or in the default location of the file system
     * options when none is given.
     */
    public void createBucket(String location, AccessControlList acl) throws ServiceException {
        if (location == null) {
            // A null location falls back to the default configured in this file system's options.
            location = S3FileSystemConfigBuilder.getInstance().getDefaultLocation(getFileSystemOptions());
        }
        // The field changes only if createBucket returns; a ServiceException leaves the old value
        // in place.
        this.bucket = s3Service.createBucket(getBucketName(), location, acl);
    }
}
