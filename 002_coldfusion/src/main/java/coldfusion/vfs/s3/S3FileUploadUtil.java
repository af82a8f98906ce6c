/*
 * Uploads local or VFS files to S3 objects behind S3 VFS files. The upload sets the length and
 * MD5, strips stale metadata, then uses multipart upload for large files or a single put
 * otherwise. After a copy, the destination gets the source's modification time and a guessed
 * Content-Type.
 */
package coldfusion.vfs.s3;

import coldfusion.util.MimeTypeUtils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.utils.MultipartUtils;
import org.jets3t.service.utils.ServiceUtils;

public class S3FileUploadUtil {

    /**
     * Size limit in megabytes; files whose whole-megabyte size exceeds it go through multipart
     * upload.
     */
    public static int SIMPLE_UPLOADER_MAX_FILE_SIZE = 5; // in MB

    public static void copyFile(String sourceStr, coldfusion.vfs.VFile dest) throws IOException {
        File source = VFSFileFactory.getFileObject(sourceStr);
        copyFile(source, dest);
    }

    public static void copyFile(File source, VFile dest) throws IOException {
        S3FileObject destS3File = (S3FileObject) dest.getFileObject();
        // With no loaded details, a fresh object is created for the destination key.
        if (destS3File.getS3Object() == null)
            destS3File.createS3Object();
        S3Object destFile = destS3File.getS3Object();
        try {
            copyFile(source, destFile, destS3File.getS3Service(), null);
            dest.setLastModified(source.lastModified());
            setMimeType(dest);
        } catch (Exception err) {
            // The message is built from the exception text plus the service's own error message
            // when there is one. A null message becomes empty.
            String str = err.getMessage();
            str = str == null ? "" : str + " ";
            if (err instanceof ServiceException) {
                str += ((ServiceException) err).getErrorMessage();
            }
            throw new IOException(str);
        }
    }

    /**
     * Builds a fresh object, guesses the type from the file name and falls back to the platform
     * probe. The object is then copied onto itself with metadata replacement so the stored
     * Content-Type changes. Any failure is ignored and leaves the type as it was.
     */
    public static void setMimeType(final coldfusion.vfs.VFile vfile) {
        S3FileObject fileObject = null;
        String mime = null;
        try {
            fileObject = (S3FileObject) vfile.getFileObject();
            fileObject.createS3Object();
            mime = MimeTypeUtils.guessMimeType(vfile.getName());
            if (mime == null)
                mime = Files.probeContentType(Paths.get(vfile.getName())); // fallback
            if (mime != null) {
                fileObject.getS3Object().addMetadata("Content-Type", mime);
                fileObject.getS3Service()
                        .copyObject(fileObject.getS3Object().getBucketName(), fileObject.getS3Object().getKey(), fileObject.getS3Object().getBucketName(),
                                fileObject.getS3Object(), true);
            }
        } catch (Exception e) {

        }
    }

    public static void copyFile(File source, S3Object destFile, S3Service service, S3Bucket bucket) throws Exception {
        destFile.setContentLength(source.length());
        InputStream is = null;
        // A VFS source opens two streams: one is kept for the upload and the other is consumed by
        // the MD5 hash. A plain file is uploaded from disk.
        if (source instanceof VFile) {
            destFile.setDataInputStream(VFSFileFactory.getInputStream(source));
            is = VFSFileFactory.getInputStream(source);
        } else {
            is = new FileInputStream(source);
            destFile.setDataInputFile(source);
        }
        try {
            if (is != null)
                destFile.setMd5Hash(ServiceUtils.computeMD5Hash(is));
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }
        cleanMetadata(destFile);
        // Integer division truncates to whole megabytes, so with a limit of 5 a 5.9 MB file (5)
        // goes through a single put and a 6 MB file (6) goes multipart.
        if((source.length()/(1024 * 1024)) > SIMPLE_UPLOADER_MAX_FILE_SIZE){
            MultipartUtils mpUtils = new MultipartUtils();
            List l = new ArrayList();
            l.add(destFile);
            mpUtils.uploadObjects(destFile.getBucketName(), service, l, null);
        }
        else if (bucket != null)
            service.putObject(bucket, destFile);
        else
            service.putObject(destFile.getBucketName(), destFile);
        // Cleaned again after the upload, and the metadata is then marked complete.
        cleanMetadata(destFile);
        destFile.setMetadataComplete(true);
    }

    /**
     * Drops the Date, last-modified and etag entries; null is ignored.
     */
    private static void cleanMetadata(S3Object s3Obj) {
        if (s3Obj != null) {
            s3Obj.removeMetadata("Date");
            s3Obj.removeMetadata("last-modified");
            s3Obj.removeMetadata("etag");
        }
    }
}
