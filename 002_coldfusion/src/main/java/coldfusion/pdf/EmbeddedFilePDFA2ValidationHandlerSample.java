/*
 * Implements the PDF/A-2 validation callbacks for embedded files with one sticky flag. Every error
 * callback sets errorsFound to true, and every callback (begin, end or error) returns its
 * negation. So the validator gets true from each begin and end call while nothing is wrong, and
 * false from the first reported error onward, including from that error callback itself. No method
 * sets the flag back to false, so reusing an instance carries a true flag into the next run.
 * Handlers for nested embedded files are new objects, and nothing they record is written back to
 * this instance's flag.
 */
package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFContents;
import com.adobe.internal.pdftoolkit.pdf.document.PDFResources;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpace;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont;
import com.adobe.internal.pdftoolkit.pdf.graphics.patterns.PDFPattern;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.PDFBookmark;
import com.adobe.internal.pdftoolkit.pdf.interchange.prepress.PDFOutputIntent;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.services.pdfa2.EmbeddedFilePDFA2ValidationHandler;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2InvalidNamespaceUsage;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2SaveTypes;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ValidationOptions;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2XMPErrorCollector;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractAnnotationErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractBookmarkErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractCatalogErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractColorSpaceErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractContentStreamErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractDocumentMetadataErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractExtGStateErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractFieldErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractFileStructureErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractFontErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractOutputIntentErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractPageErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractPatternErrorCode;
import com.adobe.internal.pdftoolkit.services.pdfa2.error.codes.PDFA2AbstractXObjectErrorCode;
import com.adobe.internal.pdftoolkit.xml.XMLElement;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.util.Collection;
import java.util.Map;

class EmbeddedFilePDFA2ValidationHandlerSample implements EmbeddedFilePDFA2ValidationHandler
{
	/**
	 * Public, so callers can read it directly as well as through errorsFound(). It starts false,
	 * and only the error callbacks change it, always to true.
	 */
	public boolean errorsFound = false;
	
	public boolean errorsFound()
	{
		return errorsFound;
	}

	/**
	 * Error callbacks do not inspect the error set. After setting the flag they return !true,
	 * which is false, so the very callback that reports an error already answers false.
	 */
	public boolean annotationError(PDFA2ErrorSet<PDFA2AbstractAnnotationErrorCode> errorSet)
	{
		errorsFound = true;
		return !errorsFound;
	}

	/**
	 * Begin callbacks only echo the flag, whatever object is passed: true until some error
	 * callback has run, false afterwards.
	 */
	public boolean beginAnnotationScan(PDFAnnotation annot)
	{
		return !errorsFound;
	}

	public boolean beginAnnotationsScan()
	{
		return !errorsFound;
	}

	public boolean beginColorSpaceScan(ASName name, PDFColorSpace colorSpace)
	{
		return !errorsFound;
	}

	public boolean beginContentScan(PDFContents contents, PDFResources resources)
	{
		return !errorsFound;
	}

	public boolean beginDocMetadataScan()
	{
		return !errorsFound;
	}

	public boolean beginDocumentScan()
	{
		return !errorsFound;
	}

	public boolean beginFileStructureScan()
	{
		return !errorsFound;
	}

	public boolean beginFontScan(ASName name, PDFFont font)
	{
		return !errorsFound;
	}

	public boolean beginFormFieldScan(PDFField field)
	{
		return !errorsFound;
	}

	public boolean beginFormFieldTreeScan()
	{
		return !errorsFound;
	}

	public boolean beginOutputIntentScan()
	{
		return !errorsFound;
	}

	/**
	 * The answer depends only on the flag, not on the page or index: after a page error reported
	 * on page 2, the call for page 5 also gets false.
	 */
	public boolean beginPageScan(PDFPage page, int index)
	{
		return !errorsFound;
	}

	public boolean beginPageTreeScan()
	{
		return !errorsFound;
	}

	public boolean beginPatternScan(ASName name, PDFPattern pattern)
	{
		return !errorsFound;
	}

	public boolean beginXObjectScan(ASName name, PDFXObject xObject)
	{
		return !errorsFound;
	}

	/**
	 * Bookmark, catalog, color space, content and metadata errors take the same path: the passed
	 * objects are not read, and only the flag is set.
	 */
	public boolean bookmarkError(PDFBookmark bookmark, PDFA2ErrorSet<PDFA2AbstractBookmarkErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean catalogError(PDFA2ErrorSet<PDFA2AbstractCatalogErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean colorSpaceError(PDFA2ErrorSet<PDFA2AbstractColorSpaceErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean contentError(ASName operatorName, PDFA2ErrorSet<PDFA2AbstractContentStreamErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean docMetadataError(PDFA2ErrorSet<PDFA2AbstractDocumentMetadataErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	/**
	 * End callbacks follow the same rule as begin callbacks, so an error reported inside a scan
	 * makes its matching end call return false too.
	 */
	public boolean endAnnotationScan()
	{
		return !errorsFound;
	}

	public boolean endAnnotationsScan()
	{
		return !errorsFound;
	}

	public boolean endColorSpaceScan()
	{
		return !errorsFound;
	}

	public boolean endContentScan()
	{
		return !errorsFound;
	}

	public boolean endDocMetadataScan()
	{
		return !errorsFound;
	}

	// The parameter shadows the field here.
	public boolean endDocumentScan(boolean errorsFound)
	{
		// Negates the argument the validator passes rather than the field, so an argument of true
		// yields false even if no callback here ever set the field.
		return !errorsFound;
	}

	/**
	 * The save types passed in play no part; the flag alone decides the result.
	 */
	public boolean endFileStructureScan(PDFA2SaveTypes saveTypes)
	{
		return !errorsFound;
	}

	public boolean endFontScan()
	{
		return !errorsFound;
	}

	public boolean endFormFieldScan()
	{
		return !errorsFound;
	}

	public boolean endFormFieldTreeScan()
	{
		return !errorsFound;
	}

	public boolean endOutputIntentScan()
	{
		return !errorsFound;
	}

	public boolean endPageScan()
	{
		return !errorsFound;
	}

	public boolean endPageTreeScan()
	{
		return !errorsFound;
	}

	public boolean endPatternScan()
	{
		return !errorsFound;
	}

	public boolean endXObjectScan()
	{
		return !errorsFound;
	}

	/**
	 * Graphics state, file structure, font, form field, output intent, page, pattern and XObject
	 * errors all set the flag identically.
	 */
	public boolean extGStateError(PDFExtGState extGState, PDFA2ErrorSet<PDFA2AbstractExtGStateErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}


	public boolean fileStructureError(PDFA2ErrorSet<PDFA2AbstractFileStructureErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean fontError(PDFA2ErrorSet<PDFA2AbstractFontErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean formFieldError(PDFA2ErrorSet<PDFA2AbstractFieldErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean outputIntentsError(PDFOutputIntent intent, PDFA2ErrorSet<PDFA2AbstractOutputIntentErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean pageError(PDFA2ErrorSet<PDFA2AbstractPageErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}


	public boolean patternError(PDFA2ErrorSet<PDFA2AbstractPatternErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	public boolean xObjectError(PDFA2ErrorSet<PDFA2AbstractXObjectErrorCode> errors)
	{
		errorsFound = true;
		return !errorsFound;
	}

	/**
	 * Namespace and type usage problems count as errors in the same way; even an empty collection
	 * or map passed here sets the flag.
	 */
	public boolean invalidNamespaceUsage (Collection<PDFA2InvalidNamespaceUsage> invalidUsage) 
	{
		errorsFound = true;
		return !errorsFound;
	}
	
	public boolean invalidTypeUsage ( Map<XMLElement, PropertyOptions> invalidTypes )
	{
		errorsFound = true;
		return !errorsFound;
	}
	
	public EmbeddedFilePDFA1ValidationHandlerSample getEmbeddedFilePDFA1ValidationHandler ()
	{
		// Returns a new object on each call, so every embedded file gets a separate handler and
		// nothing from it reaches this instance's flag.
		return new EmbeddedFilePDFA1ValidationHandlerSample();
	}
	
	public EmbeddedFilePDFA2ValidationHandler getEmbeddedFilePDFA2ValidationHandler ()
	{
		// Each call builds a fresh handler whose flag starts false. Errors found through it never
		// set this instance's flag, and errors already recorded here do not make it answer false.
		return new EmbeddedFilePDFA2ValidationHandlerSample();
	}
	
	public PDFA2ValidationOptions getEmbeddedFilePDFA2ValidationOptions ()
	{
		// A new options object on every call, carrying whatever the no-argument constructor sets.
		return new PDFA2ValidationOptions();
	}
	
	/**
	 * The six XMP error callbacks that follow all set the flag and return false exactly like the
	 * other error callbacks.
	 */
	public boolean fontXMPError( PDFA2XMPErrorCollector errors )
	{
		errorsFound = true;
		return !errorsFound;
	}
	
	public boolean pageXMPError( PDFA2XMPErrorCollector errors ) 
	{
		errorsFound = true;
		return !errorsFound;
	}
	
	public boolean docXMPError( PDFA2XMPErrorCollector errors ) 
	{
		errorsFound = true;
		return !errorsFound;
	}
	
	public boolean type1FormXMPError( PDFA2XMPErrorCollector errors )
	{
		errorsFound = true;
		return !errorsFound;
	}
	
	public boolean iccProfileXMPError( PDFA2XMPErrorCollector errors ) 
	{
		errorsFound = true;
		return !errorsFound;
	}
	
	public boolean imageXMPError( PDFA2XMPErrorCollector errors ) 
	{
		errorsFound = true;
		return !errorsFound;
	}
}
