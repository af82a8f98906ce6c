/*
 * Buffers every byte written for an S3 object in a local temporary file and uploads that file only
 * when the stream is closed. The constructor creates the temp file and its output stream inside
 * privileged blocks. In append mode it first downloads the object's current content into the file,
 * so later writes land after it. close() closes the temp stream, hands the file to
 * S3FileUploadUtil.copyFile together with the object, service and bucket, and deletes the file
 * whether or not the upload succeeds.
 */
package coldfusion.vfs.s3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

class S3OutputStream extends OutputStream {

	private FileOutputStream out;

	private File tempFile;

	private S3Object obj;

	private S3Service service;

	private S3Bucket bucket;

	S3OutputStream(S3Object obj, S3Service service, S3Bucket bucket, boolean append) throws IOException {
		this.obj = obj;
		this.service = service;
		this.bucket = bucket;
		this.tempFile = createTempFile();
		this.out = createTempOutputStream(tempFile);
		if (append) {
			// The download has to happen here, before any write(), so that the existing bytes come
			// first in the temp file.
			writeObjectToTempFile(service, bucket, obj);
		}
	}

	/**
	 * A missing object (404) is ignored and the stream starts empty; any other ServiceException is
	 * rethrown as an IOException, and other IOExceptions propagate out of the constructor.
	 */
	private void writeObjectToTempFile(S3Service service, S3Bucket bucket, S3Object obj) throws IOException {

		try {
			// This reassigns only the parameter; the field obj, which is later used for the
			// upload, keeps the caller's object.
			obj = service.getObject(bucket, obj.getKey());
			InputStream in = obj.getDataInputStream();
			try {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer, 0, buffer.length)) != -1) {
					this.out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
		} catch (ServiceException e) {
			// A missing object simply means there is nothing to append to yet.
			if (e.getResponseCode() != 404) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	public void write(int b) throws IOException {
		this.out.write(b);
	}

	public void close() throws IOException {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					_close();
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			// _close throws no checked exception other than IOException, so the wrapped exception
			// is always an IOException.
			throw (IOException) e.getException();
		}
	}

	private void _close() throws IOException {
		// Closing first ensures every written byte is on disk before the file is copied to S3.
		this.out.close();

		try {
			S3FileUploadUtil.copyFile(tempFile, obj, service, bucket);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			// For example, a ServiceException with message "Forbidden" and error message
			// "AccessDenied" becomes "Forbidden AccessDenied"; with a null message only the error
			// message remains.
			errMsg = errMsg == null ? "" : errMsg + " ";
			if (e instanceof ServiceException) {
				errMsg += ((ServiceException) e).getErrorMessage();
			}
			throw new IOException(errMsg);
		} finally {
			// Runs on success and on failure, so the local copy never outlives close().
			tempFile.delete();
		}

	}

	private File createTempFile() throws IOException {
		try {
			return (File) AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					return File.createTempFile("s3_", ".tmp");
				}
			});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	private FileOutputStream createTempOutputStream(final File file) throws IOException {
		try {
			return (FileOutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					return new FileOutputStream(file);
				}
			});
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}
}
