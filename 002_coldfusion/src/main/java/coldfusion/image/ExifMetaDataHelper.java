/*
 * Copies EXIF metadata read from an image's source into a JPEG or TIFF file that has already been
 * written. The metadata is read with Sanselan into a TiffOutputSet by getOutputSet.
 * copyExifMetadata then rewrites the destination into a uniquely named temporary file and swaps
 * that file in place of the destination. Failures are logged to the application log rather than
 * thrown, so callers keep the file without metadata.
 */
package coldfusion.image;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CFFileServlet;
import coldfusion.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffImageWriterLossless;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifMetaDataHelper {

    private static final ExifRewriter exifWriter = new ExifRewriter();
    private static boolean imgCleanupInitialized = false;

    private static final Random rand = new Random();

    public static final String TEMP_IMAGE_FOLDER = "CFFileServlet/_cf_image";
    /**
     * True unless the system property is set to true, so by default JPEG metadata is updated with
     * updateExifMetadataLossless.
     */
    private static final boolean lossless = !Boolean.getBoolean( "coldfusion.image.exif.lossless" );

    /**
     * Any failure to open the source or read its metadata is logged, and the destination is left
     * untouched.
     */
    static void copyExifMetadata( Image img, File destination, String formatName ) {

	InputStream in = null;
	try {
	    in = img.getInputStreamFromSource( null );
	    // getOutputSet closes the stream itself; the closeSilently in finally covers failures
	    // before that call.
	    copyExifMetadata( getOutputSet( in ), destination, formatName );
	} catch ( Exception e ) {
	    CFLogs.APPLICATION_LOG.error( e );
	    return;
	} finally {
	    IOUtils.closeSilently( in );
	}

    }

    static void copyExifMetadata( final TiffOutputSet sourceSet, final File destination, final String formatName ) {

	// Runs with this class's own permissions, since it writes to the server temp cache and
	// replaces the destination file.
	AccessController.doPrivileged( new PrivilegedAction<Void>() {

	    public Void run() {
		OutputStream tempStream = null;
		File tempFile = null;
		try {
		    tempFile = _getTempImageFile();
		    tempStream = new FileOutputStream( tempFile );
		    if ( formatName.equals( "jpeg" ) || formatName.equals( "jpg" ) ) {
			if ( lossless )
			    exifWriter.updateExifMetadataLossless( destination, tempStream, sourceSet );
			else
			    exifWriter.updateExifMetadataLossy( destination, tempStream, sourceSet );
		    } else {
			// Formats other than jpeg/jpg are treated as TIFF: the whole destination is read into
			// memory and written back with the new metadata.
			byte tiffBytes[] = org.apache.sanselan.util.IOUtils.getFileBytes( destination );

			if ( lossless )
			    new TiffImageWriterLossless( tiffBytes ).write( tempStream, sourceSet );// lossless writing
			else
			    new TiffImageWriterLossless( tiffBytes ).write( tempStream, sourceSet );// lossless writing
		    }
		    // Closes the temp stream before the delete and rename, so the file is fully written
		    // first.
		    IOUtils.closeSilently( tempStream );
		    try {
			if ( destination.delete() ) {
			    if ( tempFile.renameTo( destination ) ) {
				// A successful rename hands the temp file over as the destination; clearing it
				// keeps finally from queueing it for cleanup.
				tempFile = null;
			    }
			}
		    } catch ( SecurityException se ) {
			// if renaming fails due to a permission issue, falls back to copying.
			FileUtils.copyFile( tempFile, destination );
		    }
		} catch ( Exception e ) {
		    CFLogs.APPLICATION_LOG.error( e );
		    return null;
		} finally {
		    IOUtils.closeSilently( tempStream );
		    if ( tempFile != null )
			CFFileServlet.submitTaskForCleanup( tempFile, 0 );
		}
		return null;
	    }
	} );
    }

    public static TiffOutputSet getOutputSet( Image img ) {

	InputStream in = null;
	try {
	    in = img.getInputStreamFromSource( null );
	    return getOutputSet( in );
	} catch ( Exception e ) {
	    CFLogs.APPLICATION_LOG.error( e );
	    return null;
	}
    }

    /**
     * Returns null when the metadata is neither JPEG nor TIFF or holds no EXIF block, and also
     * when reading fails. The source stream is always closed here.
     */
    public static TiffOutputSet getOutputSet( InputStream source ) {

	TiffOutputSet outputSet = null;
	try {
	    IImageMetadata metaData = Sanselan.getMetadata( source, null );
	    if ( metaData != null ) {

		TiffImageMetadata exif = null;
		if ( metaData instanceof JpegImageMetadata ) {
		    JpegImageMetadata jpegImageMetaData = (JpegImageMetadata) metaData;
		    exif = jpegImageMetaData.getExif();
		} else if ( metaData instanceof TiffImageMetadata )
		    exif = (TiffImageMetadata) metaData;
		else
		    return null;

		if ( exif != null ) {
		    outputSet = exif.getOutputSet();
		}
	    }
	    return outputSet;
	} catch ( Exception e ) {
	    CFLogs.APPLICATION_LOG.error( e );
	    return outputSet;
	} finally {
	    IOUtils.closeSilently( source );
	}

    }

    private static File _getTempImageFile() {
	File tempDir = new File( ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_IMAGE_FOLDER );
	// On the first call only, expired entries in the temp image folder are purged with the
	// configured image expiry time.
	if ( !imgCleanupInitialized ) {
	    CFFileServlet.cleanupTempCache( tempDir, getTempImgExpiryTime() );
	    tempDir.mkdirs(); // creating temp image folder since cleanup will delete it.
	    imgCleanupInitialized = true;
	}

	File imgFile = null;
	// Draws random names until one does not exist yet, so earlier temp files are not overwritten.
	while ( true ) {
	    String imgFileName = "_cfimg" + rand.nextLong();
	    imgFile = new File( tempDir, imgFileName );
	    if ( !imgFile.exists() )
		break;
	}

	return imgFile;
    }

    private static int getTempImgExpiryTime() {
	return ServiceFactory.getRuntimeService().getCFImageExpiryTime();
    }
}
