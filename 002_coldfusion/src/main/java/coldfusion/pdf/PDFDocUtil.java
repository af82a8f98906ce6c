package coldfusion.pdf;

import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.RandomAccessFileByteReader;
import com.adobe.internal.io.RandomAccessFileByteWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Miscellaneous Utilities for PDF Document processing
 */
public class PDFDocUtil {

	/*
	 * Supported operations for CFPDF Tag
	 */
	public static final String CFPDF = "CFPDF";
	public static final String CFPDFPARAM = "CFPDFPARAM";
	public static final String POPULATE = "POPULATE";
	public static final String ADDWATERMARK = "ADDWATERMARK";
	public static final String ADDHEADER = "ADDHEADER";
	public static final String ADDFOOTER = "ADDFOOTER";
	public static final String ARCHIVE = "ARCHIVE";
	public static final String UNSIGN = "UNSIGN";
	public static final String VALIDATESIGNATURE = "VALIDATESIGNATURE";
	public static final String READSIGNATUREFIELDS = "READSIGNATUREFIELDS";
	public static final String ALIGN_LEFT = "LEFT";
	public static final String ALIGN_CENTER = "CENTER";
	public static final String ALIGN_RIGHT = "RIGHT";
	public static final String FORMAT_ROMAN_UCASE = "UPPERCASEROMAN";
	public static final String FORMAT_ROMAN_LCASE = "LOWERCASEROMAN";
	public static final String FORMAT_NUMERIC = "NUMERIC";
	public static final String MERGE = "MERGE";
	public static final String MODIFY = "MODIFY";
	public static final String READ = "READ";
	public static final String WRITE = "WRITE";
	public static final String SIGN = "SIGN";
	public static final String CREATESIGNATUREFIELD = "CREATESIGNATUREFIELD";
	public static final String ADDSIGNATUREFIELD = "ADDSIGNATUREFIELD";
	public static final String REMOVESIGNATURE = "REMOVESIGNATURE";
	public static final String VERIFYSIGNATURE = "VERIFYSIGNATURE";
	public static final String ENCRYPT = "ENCRYPT";
	public static final String PROTECT = "PROTECT";
	public static final String DECRYPT = "DECRYPT";
	public static final String USAGERIGHTS = "USAGERIGHTS";
	public static final String GETINFO = "GETINFO";
	public static final String SETINFO = "SETINFO";
	public static final String LIST = "LIST";
	public static final String REMOVEWATERMARK = "REMOVEWATERMARK";
	public static final String REMOVEHEADERFOOTER = "REMOVEHEADERFOOTER";
	public static final String DELETEPAGES = "DELETEPAGES";
	public static final String PROCESSDDX = "PROCESSDDX";
	public static final String THUMBNAIL = "THUMBNAIL";
	public static final String OPTIMIZE = "OPTIMIZE";
	public static final String TRANSFORM = "TRANSFORM";
	public static final String EXTRACTTEXT = "EXTRACTTEXT";
	public static final String EXTRACTIMAGE = "EXTRACTIMAGE";

	/*
	 * Variables which are used to show page related
	 * content in dynamic headers and footers
	 */
	// dynamic text in case there is any document-wide pagination / pagelabel information present
	public static final String PAGELABEL = "_PAGELABEL";
	public static final String LAST_PAGELABEL = "_LASTPAGELABEL";
	
	// dynamic text for total pages or page number
	public static final String PAGENUMBER = "_PAGENUMBER";
	public static final String PAGENUMBER2 = "_CURRENTPAGENUMBER";
	public static final String LAST_PAGENUMBER = "_LASTPAGENUMBER";
	public static final String LAST_PAGENUMBER2 = "_TOTALPAGECOUNT";
	
	/*
	 * Directory structure for storing images 
	 * extracted from PDF document
	 */
	public static final String IMAGE_DIR = "images";
	public static final String IMAGE_PREFIX = "cf";

	/*
	 * Tags to help seperate
	 * different sections within
	 * a document
	 */
	public static final String TYPE_XML = "XML";
	public static final String TYPE_STRING = "STRING";
	public static final String TYPE_COMMENT = "COMMENT";
	public static final String TYPE_METADATA = "METADATA";
	public static final String PAGE_HEADER_START = "----- PAGE ";
	public static final String PAGE_HEADER_END = " -----";

	/*
	 * Low pass filters used for 
	 * image conversion and scaling
	 */
	public static final String BILINEAR = "BILINEAR";
	public static final String BICUBIC = "BICUBIC";
	public static final String NEAREST_NEIGHBOUR = "NEAREST_NEIGHBOUR";

	/*
	 * Strings for extracting attachments or bookmarks
	 * on document
	 */
	public static final String BOOKMARK = "BOOKMARK";
	public static final String ATTACHMENT = "ATTACHMENT";
	public static final String WATERMARK = "WATERMARK";
	public static final String LINK = "LINK";
	public static final String TEXT = "TEXT";
	public static final String IMAGE = "IMAGE";
	public static final String TYPE = "TYPE";
	public static final String NAME = "NAME";
	public static final String TIME = "TIME";

	/*
	 * Strings for internal use
	 */
	public static final String SOURCE = "source";
	public static final String DIRECTORY = "directory";
	public static final String DESTINATION = "destination";
	public static final String PAGES = "pages";

	public static final String FULL = "FULL";
	public static final String LINEAR = "LINEAR";
	public static final String INCREMENTAL = "INCREMENTAL";

	/*
	 * Strings to enable user to allow
	 * certain actions or permissions
	 */
	public static final String ALLOW_PRINT_HIGH = "AllowPrinting";
	public static final String ALLOW_PRINT_LOW = "AllowDegradedPrinting";
	public static final String ALLOW_MODIFY = "AllowModifyContents";
	public static final String ALLOW_COPY = "AllowCopy";
	public static final String ALLOW_ADD = "AllowModifyAnnotations";
	public static final String ALLOW_SECURE = "AllowSecure";
	public static final String ALLOW_ASSEMBLE = "AllowAssembly";
	public static final String ALLOW_EXTRACT = "AllowScreenReaders";
	public static final String ALLOW_FILLIN = "AllowFillIn";
	public static final String ALL = "ALL";

	/*
	 * Encryption algorithm types
	 */
	public static final String NONE = "NONE";
	public static final String ENCRYPT_RC4_40 = "RC4_40";
	public static final String ENCRYPT_RC4_128 = "RC4_128";
	public static final String ENCRYPT_RC4_128M = "RC4_128M";
	public static final String ENCRYPT_AES_128 = "AES_128";
	public static final String ENCRYPT_AES_256R5 = "AES_256R5";
	public static final String ENCRYPT_AES_256R6 = "AES_256R6";
	/**
	 * Same value as NONE, so either constant matches the same input.
	 */
	public static final String ENCRYPT_NONE = "NONE";

	/*
	 * Strings for XML schemas
	 */
	public final static String restrictedDDX = "coldfusion/pdf/coldfusion_ddx.xsd"; // template schema
	public final static String restrictedDDXforStandard = "coldfusion/pdf/coldfusion_standard_ddx.xsd"; // template schema for standards
	public final static String xmlSchema = "coldfusion/pdf/xml.xsd"; // data schema
	public final static String acroScript_AForm = "coldfusion/pdf/scripts/AForm.js";
	public final static String acroScript_Annots = "coldfusion/pdf/scripts/Annots.js";
	
	/**
	 *  Formats and scales which are supported for extracting images
	 *  from the PDF document
	 */
	public static final String FORMAT_JPEG = "jpeg";
	public static final String FORMAT_JPG = "jpg";
	public static final String FORMAT_PNG = "png";
	public static final String FORMAT_TIFF = "tiff";
	public static final String FORMAT_TIF = "tif";
	/**
	 * The default image format is the short "jpg" spelling, not "jpeg".
	 */
	public static final String FORMAT_DEFAULT = FORMAT_JPG;
	public static final int SCALE_DEFAULT = 25;
	
	/*
	 * Resolutions which are supported when
	 * converting PDF document to series of images 
	 */
	public static final String RESOLUTION_LOW = "low";
	public static final String RESOLUTION_HIGH = "high";
	public static final String RESOLUTION_DEFAULT = RESOLUTION_HIGH;

	
	/*
	 * Constants related to thumbnail
	 * generation for the PDF document
	 */
	public static final String THUMBNAIL_DIR = "thumbnails";
	public static final String THUMBNAIL_IMAGE_PREFIX = "thumbnail";
	
	/*
	 * Encoding strategy for this tag 
	 */
	public static final String UTF8 = "UTF-8";
	
	/*
	 * Signature action specific strings
	 */
	public static final String SIGNATUREFIELD = "FIELDNAME"; //col 0
	public static final String ISIGNED = "SIGNED";    //col 1
	public static final String ISAUTHORED = "AUTHORED";    //col 2
	public static final String ISSIGNPERMITTED = "CAN_BE_SIGNED";    //col 3
	public static final String ISCERTPERMITTED = "CAN_BE_AUTHORED";  //col 4
	public static final String DATE = "DATE";
	public static final String SUBJECT = "SUBJECT";
	public static final String VISIBLE = "VISIBLE";  //col 5
	/**
	 * Array order fixes the column index noted beside each constant. SignatureColumnTypes must
	 * keep the same length and order. DATE and SUBJECT are not among these columns.
	 */
	public static final String[] SignatureColumnsNames = {SIGNATUREFIELD,ISIGNED,ISAUTHORED,ISSIGNPERMITTED,ISCERTPERMITTED,VISIBLE};
	public static final String[] SignatureColumnTypes = {"CF_SQL_VARCHAR","CF_SQL_VARCHAR","CF_SQL_VARCHAR","CF_SQL_VARCHAR","CF_SQL_VARCHAR","CF_SQL_VARCHAR"};
	
	/*
	 * Constants used for redaction
	 */
	public static final String REDACT = "REDACT";
	public static final String COORDINATE = "COORDINATE";
	
	/*
	 * Icon names 
	 */
	public static final String ICONNAME = "ICONNAME";
	
	/*
	 * Additional operation, which
	 * is supported by the tag
	 */
	public static final String SANITIZE = "SANITIZE";
	public static final String ADDSTAMP = "ADDSTAMP";
	public static final String IMPORT = "IMPORT";
	public static final String EXPORT = "EXPORT";
	
	/*
	 * PDF Collection ( Portfolio ) 
	 * related operations which are
	 * supported by the tag
	 */
	public static final String ADDATTACHMENTS = "ADDATTACHMENTS";
	public static final String GETATTACHMENTS = "GETATTACHMENTS";
	public static final String IMPORTFROM = "IMPORTFROM";
	
	/*
	 * PDF Standards supplied by the user
	 * while converting or stamping the document
	 */
	public static final String STANDARD2B = "2b";
	public static final String STANDARD3B = "3b";
	public static final String STANDARD1B = "1b";
	
	/**
	 * Opens the file read-only. A missing or unreadable file shows up as an unchecked
	 * RuntimeException thrown from getRandomAccessFile. The returned reader holds the open file
	 * handle.
	 */
	public static ByteReader getRAFByteReader(String relativeFileName) {
            RandomAccessFile raf = getRandomAccessFile(relativeFileName);

            return new RandomAccessFileByteReader(raf);
        }
	
	/**
	 * Any failure while opening is swallowed and null is returned, so callers must check for null.
	 * The path is resolved by VFSFileFactory rather than as a plain local file.
	 */
	public static ByteReader getInputStreamByteReader(String relativeFileName) {
		InputStreamByteReader reader = null;
		try {
		InputStream fstream = VFSFileFactory.getInputStream(relativeFileName);
		DataInputStream in = new DataInputStream(fstream);
			reader = new InputStreamByteReader(in);
		} catch (Exception e) {
			
		}
		return reader;
        }
	
	

	/**
	 * Given a pathname returns a read-only RandomAccessFile for that file.
	 *
	 * @param relativePathname Path name of the file.
	 *
	 * @return read-only RandomAccessFile for the specified file.
	 */
	public static RandomAccessFile getRandomAccessFile(final String relativePathname) {
            // A relative path resolves against the JVM working directory. FileNotFoundException is
            // rethrown unchecked, with the original exception as its cause.
            try {
                return new RandomAccessFile(relativePathname, "r");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }  
        }
	
	/**
	 * Utility method to get the Roman Numeral string for
	 * a given decimal value
	 *
	 * @param value
	 * @return Roman numeral equivalent for the decimal 
	 * @throws PDFDocException
	 */
	public static String romanNumeral(int value) throws PDFDocException {
		// Output is lowercase and is built one place at a time, from thousands down to units. For
		// 1994 the parts are "m", "cm", "xc" and "iv", giving "mcmxciv". Zero matches no case and
		// yields an empty string, and so does any negative value.
		StringBuffer result = new StringBuffer("");
		// Thousands are written as repeated "m" because there is no higher symbol, so the first
		// switch goes up to 4 only. The largest accepted value, 4999, gives "mmmmcmxcix".
		if (value > 4999) {
			throw new PDFDocException(new Exception("value greater than 4999"));
		}
		// Each digit is split out by division and remainder, so 2468 gives 2 thousands, 4
		// hundreds, 6 tens and 8 units.
		int valueNumberOfThousands = value / 1000;
		int valueFragmentOfThousands = value % 1000;
		int valueNumberOfHundreds = valueFragmentOfThousands / 100;
		int valueFragmentOfHundreds = valueFragmentOfThousands % 100;
		int valueNumberOfTens = valueFragmentOfHundreds / 10;
		int valueFragmentOfTens = valueFragmentOfHundreds % 10;

		switch (valueNumberOfThousands) {
		case 1:
			result.append("m");
			break;

		case 2:
			result.append("mm");
			break;

		case 3:
			result.append("mmm");
			break;

		case 4:
			result.append("mmmm");
			break;
		}

		switch (valueNumberOfHundreds) {
		case 1:
			result.append("c");
			break;

		case 2:
			result.append("cc");
			break;

		case 3:
			result.append("ccc");
			break;

		// Each place writes 4 and 9 in subtractive form: cd and cm, xl and xc, iv and ix.
		case 4:
			result.append("cd");
			break;

		case 5:
			result.append("d");
			break;

		case 6:
			result.append("dc");
			break;

		case 7:
			result.append("dcc");
			break;

		case 8:
			result.append("dccc");
			break;

		case 9:
			result.append("cm");
			break;
		}

		switch (valueNumberOfTens) {
		case 1:
			result.append("x");
			break;

		case 2:
			result.append("xx");
			break;

		case 3:
			result.append("xxx");
			break;

		case 4:
			result.append("xl");
			break;

		case 5:
			result.append("l");
			break;

		case 6:
			result.append("lx");
			break;

		case 7:
			result.append("lxx");
			break;

		case 8:
			result.append("lxxx");
			break;

		case 9:
			result.append("xc");
			break;
		}

		switch (valueFragmentOfTens) {
		case 1:
			result.append("i");
			break;

		case 2:
			result.append("ii");
			break;

		case 3:
			result.append("iii");
			break;

		case 4:
			result.append("iv");
			break;

		case 5:
			result.append("v");
			break;

		case 6:
			result.append("vi");
			break;

		case 7:
			result.append("vii");
			break;

		case 8:
			result.append("viii");
			break;

		case 9:
			result.append("ix");
			break;
		}

		return result.toString();
	}

	/**
	 * Utility method to get the lower case letter for the value,
	 * repeated once more for each full pass through the alphabet
	 * @param value
	 * @return String containing the character
	 */
	public static String generateLCAlphaNumeralPDF(int value) {

		// Index 0 maps to "a". The letter is value mod 26 and it is repeated value / 26 + 1 times,
		// so 25 gives "z", 26 gives "aa", 27 gives "bb" and 52 gives "aaa". A negative value gives
		// a negative index, and charAt then throws StringIndexOutOfBoundsException.
		StringBuffer buffer = new StringBuffer("");
		int charIndex = value % 26;
		String alphabet = "abcdefghijklmnopqrstuvwxyz";
		char insertChar = alphabet.charAt(charIndex);

		for (int i = value / 26 + 1; i > 0; i--) {
			buffer.append(insertChar);
		}

		return buffer.toString();
	}
	
	/**
	 * Utility method to get a ByteWriter to write
	 * on the file of which the
	 * fileName is given
	 * 
	 * @param fileName
	 * @return ByteWriter to write on the file
	 * @throws IOException
	 */
	public static final ByteWriter getRAFByteWriter(String fileName)
	        throws IOException {
	    File file = new File(fileName);
	    return getRAFByteWriter(file);
	}

	/**
	 * Utility method to get a ByteWriter to write
	 * on the file
	 * 
	 * @param file
	 * @return ByteWriter to write on the file
	 * @throws IOException
	 */
	public static final ByteWriter getRAFByteWriter(File file)
	        throws IOException {
	    // Always passes create=true, so every writer starts on an empty file and never writes over
	    // old content.
	    final RandomAccessFile raf = getRandomAccessFileForWriting(file, true);
	    return new RandomAccessFileByteWriter(raf);
	}
	
	/**
	 * Get a RandomAccessFile for the given file .
	 * If 'create' arg is true, the file will
	 * be deleted first if it exists.
	 * If 'create' arg is false, the file will not
	 * be deleted if it exists.
	 */
	private static final RandomAccessFile getRandomAccessFileForWriting(File file,
	        boolean create) throws IOException {
	    // Delete any pre-existing file so writing starts on an empty file.
	    if (create) {
	        // delete() returns false instead of throwing, so success is judged by exists()
	        // afterwards. A file that cannot be removed stops the call with a RuntimeException.
	        file.delete();
	        if (file.exists()) {
	            // Failed to delete pre-existing file.
	            throw new RuntimeException(
	                    "Failed to delete pre-existing file: " + '"' + file
	                            + '"' + ".");
	        }

	        // A bare file name has no parent, so no directories are made and the file lands in the
	        // working directory. A failed mkdirs is not checked here; it surfaces when the file
	        // cannot be created or opened.
	        File parent = file.getParentFile();
	        if (parent != null) {
	            parent.mkdirs(); // does nothing if dirs already exist
	        }

	        // The return value is ignored; the "rw" open below also creates the file if it is
	        // missing. With create false, an existing file is opened as is and keeps its content.
	        file.createNewFile();
	    }

	    return new RandomAccessFile(file, "rw");
	}
	
}
