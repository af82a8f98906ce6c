/*
 * Records the outcome of a PDF/A-2 conversion run. The PDF toolkit's conversion service calls the
 * PDFA2ConversionHandler callbacks below as it walks the document. The begin and end scan
 * callbacks track the current form field, page and annotation, plus a stack of nested resources.
 * The error and change callbacks turn each event into a text message and prefix it with that
 * context. Every message passes through report(int, String, int, String), which files it in a
 * summary buffer, in a flat issue list, or in globalErrorMap under a category string. Nested
 * resource scans must close in the order they opened, because each end call pops the shared stack.
 */
package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFContents;
import com.adobe.internal.pdftoolkit.pdf.document.PDFFileSpecification;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenAction;
import com.adobe.internal.pdftoolkit.pdf.document.PDFResources;
import com.adobe.internal.pdftoolkit.pdf.document.PDFStream;
import com.adobe.internal.pdftoolkit.pdf.filters.PDFFilterList;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpace;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpaceICCBased;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFICCProfile;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont;
import com.adobe.internal.pdftoolkit.pdf.graphics.optionalcontent.PDFOCConfig;
import com.adobe.internal.pdftoolkit.pdf.graphics.patterns.PDFPattern;
import com.adobe.internal.pdftoolkit.pdf.graphics.patterns.PDFPatternTiling;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectPostScript;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAction;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActions;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationWidget;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAppearance;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.PDFBookmark;
import com.adobe.internal.pdftoolkit.pdf.interchange.prepress.PDFOutputIntent;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.services.pdfa2.ColorSpaceContainer;
import com.adobe.internal.pdftoolkit.services.pdfa2.EmbeddedFilePDFA1ValidationHandler;
import com.adobe.internal.pdftoolkit.services.pdfa2.EmbeddedFilePDFA2ValidationHandler;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConformanceLevel;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2InvalidNamespaceUsage;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2SaveTypes;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2XMPSchema;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Each interface callback returns true or null. The work is done in the private helpers, and all
 * of them end in report(int, String, int, String), directly or through reportError or
 * reportResourceIssue.
 */
public class PDFA2BasicConversionHandler implements PDFA2ConversionHandler
{
	/**
	 * Set to true by reportError, and by reportResourceError when its set holds errors. Nothing
	 * assigns false, so once set it stays true for the life of the handler. The parameters named
	 * errorsFound in endDocumentScan and fileStructureErrorsFixed shadow this field and leave it
	 * unchanged.
	 */
	boolean errorsFound;
	
	/**
	 * Holds the value passed to endFileStructureScan. It is null until that callback has run.
	 */
	public PDFA2SaveTypes  saveTypes;
	
    /**
     * Form field being scanned, set by beginFormFieldScan and cleared by endFormFieldScan. While
     * it is non-null, the next message built by reportResourceIssue starts with a FIELD line
     * carrying its qualified name.
     */
    private PDFField field;
    /**
     * Whether the FIELD line for the current field has been written. The flag is shared by every
     * destination, so the line appears only in the first message for that field, whether that
     * message lands in aissues or in globalErrorMap.
     */
    private boolean fieldDisplayed;
    /**
     * Page being scanned. Together with pageIndex it produces the PAGE line, and endPageScan
     * resets both.
     */
    private PDFPage page;
    /**
     * Set once the PAGE line has been written, so later messages on the same page omit it until
     * endPageScan clears the flag.
     */
    private boolean pageDisplayed;
    /**
     * Index as passed to beginPageScan. It is printed unchanged, with no offset added.
     */
    private int pageIndex;
    /**
     * Annotation being scanned. While it is non-null, it takes the first depth level in
     * reportResourceIssue and causes one ANNOT or FIELD/ANNOT header line.
     */
    private PDFAnnotation annot;
    /**
     * Set once the annotation header has been written. It is reset only in endAnnotationScan, not
     * in beginAnnotationScan.
     */
    private boolean annotDisplayed;
    /**
     * Stack of ResourceInfo entries for the colour spaces, fonts, patterns and XObjects currently
     * open, innermost last. The begin scan callbacks push entries and the matching end scan
     * callbacks pop them. It is a raw ArrayList, so readers cast each element back to
     * ResourceInfo.
     */
    private ArrayList resourceChain;
    /**
     * Counter that reportResourceIssue compares with each stack entry's depth to decide whether to
     * print that entry's header line. It starts at -1, and popResourceInfo clamps it to the top
     * index after every pop.
     */
    private int lastResourceDisplayed;
    
    /**
     * Receives only messages of the ARCHIVESUMMARYCONST type. Each one is indented two spaces per
     * level and ends with a newline.
     */
    private StringBuilder archiveSummary;
    /**
     * Receives every message that is not a summary and has an empty source, stored without
     * indentation. This covers context-prefixed resource changes, document-level changes and the
     * metadata notes.
     */
    private ArrayList<String> aissues;

    /**
     * Pairs a resource's key in its resource dictionary with the resource object, so that
     * reportResourceIssue can label it by runtime type. The name may be null, in which case an
     * empty string is printed after the label.
     */
    class ResourceInfo
    {
        ASName resourceName;
        PDFObject resource;

        ResourceInfo(ASName resourceName, PDFObject resource)
        {
            this.resourceName = resourceName;
            this.resource = resource;
        }
    }
    
    /**
     * Records an unrecoverable issue inside the current field, page, annotation or resource
     * context, under the category given by source. A null set or a set without errors returns
     * early and leaves errorsFound untouched, so callbacks can forward whatever set they receive.
     */
    private void reportResourceError(PDFA2ErrorSet errorSet, String source)
    {
        if ((errorSet == null) || !errorSet.hasErrors()) return;
        // The flag is set before the message is built, so it stays true even if
        // reportResourceIssue throws afterwards.
        errorsFound = true;
        reportResourceIssue("UNFIXABLE ISSUE(S): " + errorSet.toString(), source);
    }

    /**
     * Records a change made inside the current context. The empty source sends the message, with
     * its context header lines, to aissues rather than to globalErrorMap.
     */
    private void reportResourceModification(String modification)
    {
        reportResourceIssue("FIX APPLIED: " + modification, "");
    }

    /**
     * Builds one message block and hands it to report. The block holds a header line for each
     * field, page, annotation or stack entry not yet shown, then the issue text. Each header is
     * printed once per scope, because its displayed flag is set here and cleared only by the
     * matching end scan callback.
     */
    private void reportResourceIssue(String issue, String source)
    {
        StringBuilder res = new StringBuilder();
        try
        {
            // Depth counter. An open annotation adds one, and each stack entry adds one more. It
            // is only compared against lastResourceDisplayed and is not passed on to report.
            int indentLevel = 0;

            if (field != null && !fieldDisplayed)
            {
                res.append("FIELD: " + field.getQualifiedName() + "\n");
                fieldDisplayed = true;
            }

            if (page != null && !pageDisplayed)
            {
                res.append("PAGE: " + pageIndex + "\n");
                pageDisplayed = true;
            }

            if (annot != null)
            {
                // An open annotation occupies depth 1, so stack entries beneath it start at depth
                // 2.
                indentLevel++;

                if (!annotDisplayed)
                {
                    String subtype = annot.getSubtype().asString();
                    String id = annot.getID();

                    // An annotation without an ID is identified by its field's qualified name when
                    // it is a widget attached to a form field. Any other annotation without an ID
                    // gets only its subtype.
                    if(id == null)
                    {
                        if(annot instanceof PDFAnnotationWidget)
                        {
                            PDFAnnotationWidget widget = (PDFAnnotationWidget)annot;
                            if(widget.isField())
                            {
                                // This local variable shadows the field member, so reading the
                                // widget's field here does not touch the FIELD header state.
                                PDFField field = widget.getField();
                                id = field.getQualifiedName();
                                res.append("FIELD/ANNOT (" + subtype + "): " + (id != null ? id : "") + "\n");
                            }
                            else
                            {
                                res.append("ANNOT (" + subtype + "): " + "\n");
                            }
                        }
                        else
                        {
                            res.append("ANNOT (" + subtype + "): " + "\n");
                        }
                    }
                    else
                    {
                        res.append("ANNOT (" + subtype + "): " + (id != null ? id : "") + "\n");
                    }
                    annotDisplayed = true;
                }
            }

            if (resourceChain != null)
            {
                // Walks the stack from outermost to innermost and adds one to the depth for each
                // entry.
                Iterator iter = resourceChain.iterator();
                while (iter.hasNext())
                {
                    indentLevel++;
                    ResourceInfo info = (ResourceInfo)iter.next();
                    // An entry is printed when its depth exceeds lastResourceDisplayed, and each
                    // print raises the counter by one. Example with no annotation and one font on
                    // the stack: the first issue gives 1 > -1, prints FONT and sets the counter to
                    // 0. The next gives 1 > 0, prints it again and sets 1. Later issues give 1 >
                    // 1, which is false, so no header is printed.
                    if (indentLevel > lastResourceDisplayed)
                    {
                        ASName name = info.resourceName;
                        PDFObject resource = info.resource;

                        String label;
                        // The label depends on the runtime class. Colour spaces, fonts, XObjects
                        // and tiling patterns each have a label. Any other pushed object,
                        // including a pattern that is not a PDFPatternTiling, reaches the final
                        // branch and aborts the report with a RuntimeException.
                        if (resource instanceof PDFColorSpace)
                        {
                            ASName subtype = ((PDFColorSpace)resource).getName();
                            label = "COLOR SPACE (" + subtype + "): ";
                        }
                        else if (resource instanceof PDFFont)
                        {
                            ASName subtype = ((PDFFont)resource).getSubtype();
                            label = "FONT (" + subtype + "): ";
                        }
                        else if (resource instanceof PDFXObject)
                        {
                            ASName subtype = ((PDFXObject)resource).getSubtype();
                            label = "XOBJECT (" + subtype + "): ";
                        }
                        else if (resource instanceof PDFPatternTiling)
                        {
                            String subtype = String.valueOf(((PDFPatternTiling)resource).getPatternType());
                            label = "PATTERN (Type " + subtype + "): ";
                        }
                        else
                        {
                            throw new RuntimeException("Test code is missing support for a resource type.");
                        }

                        // A null resource name prints as an empty string after the label.
                        res.append(label + (name != null ? name.asString() : "") + "\n");
                        lastResourceDisplayed++;
                    }
                }
            }

            // The issue text comes last, so the context lines read as headings above it.
            res.append(issue + "\n");

            // The block is always sent at indent 0 with the errors type, so its destination
            // depends only on source. An empty source sends it to aissues, and any other source
            // appends it to that category's list in globalErrorMap.
            report(0, res.toString(), PDFA2BasicConversionHandler.this.ARCHIVEERRORSCONST, source);

        }
        catch (Exception e)
        {
            // Any failure is rethrown wrapped in a RuntimeException. That includes a PDFException
            // from the toolkit getters and the exception for an unlabelled resource. Nothing from
            // the block is recorded, although displayed flags already set during this call stay
            // set.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Records an output intent problem as two entries under OUTPUTINTENTERROR: a header naming the
     * intent's subtype, then the error set text. Both pass through reportError, so each gets the
     * unrecoverable prefix and each sets errorsFound. The indent levels 0 and 1 only matter for
     * the summary buffer, which these entries never reach.
     */
    private void report(PDFOutputIntent intent, PDFA2ErrorSet errors)
    {
        try
        {
        	reportError(0, "OUTPUT INTENT: " + intent.getSubType().asString() , PDFA2BasicConversionHandler.this.OUTPUTINTENTERROR);        	
        }
        catch(PDFException e)
        {
            // If the subtype cannot be read, the callback stops here and the error set itself is
            // never recorded.
            throw new RuntimeException("Could not get output intent subtype", e);            
        }
        
        reportError(1, errors.toString() , PDFA2BasicConversionHandler.this.OUTPUTINTENTERROR);
    }
    
    /**
     * Follows the same two-entry pattern as the output intent overload, under BOOKMARKERROR and
     * headed with the bookmark's title. A PDFException from getTitle is rethrown wrapped, and the
     * error set is then not recorded.
     */
    private void report(PDFBookmark bookmark, PDFA2ErrorSet errors)
    {
        try
        {
        	reportError(0, "BOOKMARK: " + bookmark.getTitle() , PDFA2BasicConversionHandler.this.BOOKMARKERROR);        	
        }
        catch(PDFException e)
        {
            throw new RuntimeException("Could not get output intent subtype", e);            
        }
        
        reportError(1, errors.toString() , PDFA2BasicConversionHandler.this.BOOKMARKERROR);
    }
    
    /**
     * Records a document-level unrecoverable issue without any field, page, annotation or resource
     * header. Every call sets errorsFound, whatever the message text holds. A non-empty source is
     * needed for the message to reach globalErrorMap rather than aissues.
     */
    private void reportError(int indentLevel, String message, String source)
    {
        errorsFound = true;
        report(indentLevel, "UNFIXABLE ISSUE(S): " + message, PDFA2BasicConversionHandler.this.ARCHIVEERRORSCONST, source);
    }

    /**
     * Records a document-level change without context headers. The empty source routes it to
     * aissues.
     */
    private void reportModification(String modification)
    {
        report(0, "FIX APPLIED: " + modification, PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST, "");
    }

    /**
     * Routes one message by type and source. The summary type is appended, indented, to
     * archiveSummary. Any other type with an empty source is added unindented to aissues. A
     * non-empty source also adds the message to that source's list in globalErrorMap, so a summary
     * message with a non-empty source would land in two places. source must be non-null because
     * equals is called on it.
     */
    private void report(int indentLevel, String message, int errortype, String source)
    {
        // Two spaces per level, so level 2 gives four spaces. Level 0 leaves the string empty.
        String indent = "";
        for (int i = 0; i < indentLevel; i++)
            indent += "  ";
        if(errortype == PDFA2BasicConversionHandler.this.ARCHIVESUMMARYCONST)
        {
        	archiveSummary.append(indent + message + "\n");
        }
        
        if(source.equals("") && errortype != PDFA2BasicConversionHandler.this.ARCHIVESUMMARYCONST)
        {
        	aissues.add(message);
        }
        
        if(!source.equals(""))
        {
            // Each category list keeps messages in arrival order and keeps duplicates. The list is
            // created when the category's first message arrives.
            if(globalErrorMap.containsKey(source))
            {
            	globalErrorMap.get(source).add(message);
            }
            else
            {
            	ArrayList<String> messages = new ArrayList<String>();
            	messages.add(message);
            	globalErrorMap.put(source, messages);
            }
        }
    }
    
    /**
     * Called by each begin scan callback for a named resource. It must be balanced by
     * popResourceInfo, which removes whatever entry is on top.
     */
    private void pushResourceInfo(ASName resourceName, PDFObject resource)
    {
        resourceChain.add(new ResourceInfo(resourceName, resource));
    }

    /**
     * Removes the innermost entry. On an empty stack, remove(-1) throws IndexOutOfBoundsException,
     * so every end scan call must follow its own begin scan call.
     */
    private void popResourceInfo()
    {
        resourceChain.remove(resourceChain.size() - 1);

        // Clamps the display counter to the new top index. Example: with two entries and the
        // counter at 1, the pop leaves size 1; since 1 >= 1, the counter becomes 0. Popping the
        // last entry sets it to -1, the constructor's starting value.
        if (lastResourceDisplayed >= resourceChain.size())
            lastResourceDisplayed = resourceChain.size() - 1;
    }
    
    //PDFA2Handler START####################################################################################################

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#annotationError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean annotationError(PDFA2ErrorSet<PDFA2AbstractAnnotationErrorCode> errors)
    {
		// Filed under ANNOTATION ERROR. The header comes from the annotation stored by
		// beginAnnotationScan and from any resources still on the stack.
		PDFA2BasicConversionHandler.this.reportResourceError(errors,PDFA2BasicConversionHandler.this.ANNOTATIONERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginAnnotationScan(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation)
     */
    public boolean beginAnnotationScan(PDFAnnotation annot)
    {
        // Keeps the annotation for headers in later messages. annotDisplayed is not reset here,
        // only in endAnnotationScan.
        this.annot = annot;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginAnnotationsScan()
     */
    public boolean beginAnnotationsScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginColorSpaceScan(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpace)
     */
    public boolean beginColorSpaceScan(ASName name, PDFColorSpace colorSpace)
    {
        // Opens a colour space level on the resource stack. endColorSpaceScan pops it.
        pushResourceInfo(name, colorSpace);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginContentScan(com.adobe.internal.pdftoolkit.pdf.document.PDFContents, com.adobe.internal.pdftoolkit.pdf.document.PDFResources)
     */
    public boolean beginContentScan(PDFContents contents, PDFResources resources)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginDocMetadataScan()
     */
    public boolean beginDocMetadataScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginDocumentScan()
     */
    public boolean beginDocumentScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginFileStructureScan()
     */
    public boolean beginFileStructureScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginFontScan(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean beginFontScan(ASName name, PDFFont font)
    {
       // Opens a font level. The font-related change callbacks such as fontEmbedded are then
       // headed by a FONT line with this name.
       pushResourceInfo(name, font);
       return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginFormFieldScan(com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField)
     */
    public boolean beginFormFieldScan(PDFField field)
    {
        // Replaces any previously stored field. fieldDisplayed is cleared only by
        // endFormFieldScan, so its value carries over until that call.
        this.field = field;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginFormFieldTreeScan()
     */
    public boolean beginFormFieldTreeScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginOutputIntentScan()
     */
    public boolean beginOutputIntentScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginPageScan(com.adobe.internal.pdftoolkit.pdf.page.PDFPage, int)
     */
    public boolean beginPageScan(PDFPage page, int index)
    {
        // Stores the page and its index for the PAGE header line. pageDisplayed keeps whatever
        // value endPageScan last left, which is false after a completed page.
        this.page = page;
        pageIndex = index;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginPageTreeScan()
     */
    public boolean beginPageTreeScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginPatternScan(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.pdf.graphics.patterns.PDFPattern)
     */
    public boolean beginPatternScan(ASName name, PDFPattern pattern)
    {
        // The pattern is cast to PDFObject for the stack. When a message is built, only a
        // PDFPatternTiling receives a label.
        pushResourceInfo(name, (PDFObject) pattern);
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#beginXObjectScan(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject)
     */
     public boolean beginXObjectScan(ASName name, PDFXObject xObject)
    {
        // Opens an XObject level. endXObjectScan pops it.
        pushResourceInfo(name, xObject);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#bookmarkError(com.adobe.internal.pdftoolkit.pdf.interactive.navigation.PDFBookmark, com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean bookmarkError(PDFBookmark bookmark, PDFA2ErrorSet<PDFA2AbstractBookmarkErrorCode> errors)
    {
        // Hands off to the two-entry bookmark report, which files under BOOKMARKERROR.
        report(bookmark, errors);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#catalogError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean catalogError(PDFA2ErrorSet<PDFA2AbstractCatalogErrorCode> errors)
    {
        // Passes the set text straight to reportError without checking hasErrors. This call
        // therefore sets errorsFound and stores a message for any set it receives, whereas
        // fileStructureError checks hasErrors first.
        reportError(0, errors.toString(), PDFA2BasicConversionHandler.this.CATALOGERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#colorSpaceError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean colorSpaceError(PDFA2ErrorSet<PDFA2AbstractColorSpaceErrorCode> errors)
    {
        // Filed under COLOR SPACE ERROR, headed by the colour space entry on top of the stack when
        // one is open.
        reportResourceError(errors,PDFA2BasicConversionHandler.this.COLORSPACEERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#contentError(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean contentError(ASName operatorName,PDFA2ErrorSet<PDFA2AbstractContentStreamErrorCode> errors)
    {
        // The operator name is not included in the message. Only the context headers and the error
        // set text are recorded.
        reportResourceError(errors,PDFA2BasicConversionHandler.this.CONTENTERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#docMetadataError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean docMetadataError(PDFA2ErrorSet<PDFA2AbstractDocumentMetadataErrorCode> errors)
    {
        // A document-level entry under DOCMETADATAERROR, without context headers.
        reportError(0, errors.toString(), PDFA2BasicConversionHandler.this.DOCMETADATAERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#docXMPError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2XMPErrorCollector)
     */
    public boolean docXMPError(PDFA2XMPErrorCollector errors)
    {
        // Uses the literal "DOCXMP" as its category, the same text as the DOCXMP constant. The
        // entry is stored at indent 0 like the other document-level errors.
        reportError(0, errors.toString(),"DOCXMP");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endAnnotationScan()
     */
    public boolean endAnnotationScan()
    {
        // Ends the annotation scope. The next annotation's header will be printed again.
        annot = null;
        annotDisplayed = false;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endAnnotationsScan()
     */
    public boolean endAnnotationsScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endColorSpaceScan()
     */
    public boolean endColorSpaceScan()
    {
        // Closes the colour space level opened by beginColorSpaceScan.
        popResourceInfo();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endContentScan()
     */
    public boolean endContentScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endDocMetadataScan()
     */
    public boolean endDocMetadataScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endDocumentScan(boolean)
     */
    public boolean endDocumentScan(boolean errorsFound)
    {
        // Chooses the line from the service's own flag passed in, not from the field of the same
        // name. The summary type with an empty source sends the line only to archiveSummary.
        if(errorsFound)
        {
            report(0, "VALIDATION SUMMARY: PDFA2Service reports that un-fixed PDF/2A errors were found.", 
            		PDFA2BasicConversionHandler.this.ARCHIVESUMMARYCONST,"");
        }
        else
        {
            report(0, "VALIDATION SUMMARY: PDFA2Service reports that no un-fixed PDF/2A errors were found.", 
            		PDFA2BasicConversionHandler.this.ARCHIVESUMMARYCONST,"");
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endFileStructureScan(com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2SaveTypes)
     */
    public boolean endFileStructureScan(PDFA2SaveTypes saveTypes)
    {
    	// Keeps the save types reported at the end of the file structure scan in the public field.
    	this.saveTypes = saveTypes;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endFontScan()
     */
    public boolean endFontScan()
    {
        // Closes the font level, which also clamps lastResourceDisplayed.
        popResourceInfo();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endFormFieldScan()
     */
    public boolean endFormFieldScan()
    {
        // Ends the field scope and clears the flag, so the next field's name is printed with its
        // first message.
        field = null;
        fieldDisplayed = false;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endFormFieldTreeScan()
     */
    public boolean endFormFieldTreeScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endOutputIntentScan()
     */
    public boolean endOutputIntentScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endPageScan()
     */
    public boolean endPageScan()
    {
        // Resets the page context, so messages reported after the page scan carry no PAGE line.
        page = null;
        pageIndex = 0;
        pageDisplayed = false;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endPageTreeScan()
     */
    public boolean endPageTreeScan()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endPatternScan()
     */
    public boolean endPatternScan()
    {
        // Closes the pattern level.
        popResourceInfo();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#endXObjectScan()
     */
    public boolean endXObjectScan()
    {
        // Closes the XObject level.
        popResourceInfo();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#extGStateError(com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState, com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean extGStateError(PDFExtGState extGState, PDFA2ErrorSet<PDFA2AbstractExtGStateErrorCode> errors)
    {
        // The ExtGState object itself is not pushed on the stack. The message is headed by
        // whatever field, page, annotation or resource is open at the time, and filed under
        // EXTJSSTATEERROR.
        reportResourceError(errors,PDFA2BasicConversionHandler.this.EXTJSSTATEERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#fileStructureError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean fileStructureError(PDFA2ErrorSet<PDFA2AbstractFileStructureErrorCode> errors)
    {
        // Only a set that holds errors is recorded, so an empty set leaves both globalErrorMap and
        // errorsFound unchanged.
        if(errors.hasErrors())
            reportError(0, errors.toString(), PDFA2BasicConversionHandler.this.FILESTRUCTURERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#fontError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean fontError(PDFA2ErrorSet<PDFA2AbstractFontErrorCode> errors)
    {
        // Filed under FONT ERROR, with the FONT line for the open font when the stack holds one.
        reportResourceError(errors,PDFA2BasicConversionHandler.this.FONTERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#fontXMPError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2XMPErrorCollector)
     */
    public boolean fontXMPError(PDFA2XMPErrorCollector font)
    {
        // Records the removal as a change in the current font context. The collector's contents
        // are not included in the text.
        reportResourceModification("Invalid XMP in font removed");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#formFieldError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean formFieldError(PDFA2ErrorSet<PDFA2AbstractFieldErrorCode> errors)
    {
        // Filed under FORM FIELD ERROR, headed by the FIELD line for the field set in
        // beginFormFieldScan.
        reportResourceError(errors,PDFA2BasicConversionHandler.this.FORMFIELDERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#getEmbeddedFilePDFA1ValidationHandler()
     */
    public EmbeddedFilePDFA1ValidationHandler getEmbeddedFilePDFA1ValidationHandler()
    {
        // Returns null, so no embedded-file PDF/A-1 handler is supplied.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#getEmbeddedFilePDFA2ValidationHandler()
     */
    public EmbeddedFilePDFA2ValidationHandler getEmbeddedFilePDFA2ValidationHandler()
    {
        // Returns null, so no embedded-file PDF/A-2 handler is supplied.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#iccProfileXMPError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2XMPErrorCollector)
     */
    public boolean iccProfileXMPError(PDFA2XMPErrorCollector errors)
    {
        // Accepts the event without recording anything.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#imageXMPError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2XMPErrorCollector)
     */
    public boolean imageXMPError(PDFA2XMPErrorCollector errors)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#invalidNamespaceUsage(java.util.Collection)
     */
    public boolean invalidNamespaceUsage(Collection<PDFA2InvalidNamespaceUsage> invalidUsage)
    {
        // Two lines go to aissues: a heading, then the collection's toString. Indent level 1 only
        // affects the summary buffer, so both are stored without indentation.
        report(0,"METADATA: Invalid Namespace Usage Found.", PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        report(1,invalidUsage.toString(), PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#invalidTypeUsage(java.util.Map)
     */
    public boolean invalidTypeUsage(Map<XMLElement, PropertyOptions> invalidTypes)
    {
        // Same two-line pattern as invalidNamespaceUsage, with the map's toString as the second
        // line.
        report(0,"METADATA: Invalid Type Usage Found.", PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        report(1,invalidTypes.toString(), PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#outputIntentsError(com.adobe.internal.pdftoolkit.pdf.interchange.prepress.PDFOutputIntent, com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean outputIntentsError(PDFOutputIntent intent, PDFA2ErrorSet<PDFA2AbstractOutputIntentErrorCode> errors)
    {
        // Hands off to the two-entry output intent report.
        report(intent, errors);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#pageError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean pageError(PDFA2ErrorSet<PDFA2AbstractPageErrorCode> errors)
    {
        // Filed under PAGE ERROR, headed by the PAGE line set in beginPageScan.
        reportResourceError(errors, PDFA2BasicConversionHandler.this.PAGEERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#pageXMPError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2XMPErrorCollector)
     */
    public boolean pageXMPError(PDFA2XMPErrorCollector errors)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#patternError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean patternError(PDFA2ErrorSet<PDFA2AbstractPatternErrorCode> errors)
    {
        // Filed under PATTERN ERROR. When building it, reportResourceIssue throws if the pattern
        // on the stack is not a tiling pattern.
        reportResourceError(errors, PDFA2BasicConversionHandler.this.PATTERNERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#type1FormXMPError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2XMPErrorCollector)
     */
    public boolean type1FormXMPError(PDFA2XMPErrorCollector errors)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#xObjectError(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean xObjectError(PDFA2ErrorSet<PDFA2AbstractXObjectErrorCode> errors)
    {
        // Filed under XOBJECT ERROR, headed by the XObject entry on the stack.
        reportResourceError(errors, PDFA2BasicConversionHandler.this.XOBJECTERROR);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#CIDSetUpdatedInType0Font(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean CIDSetUpdatedInType0Font(PDFFont font)
    {
        // Recorded as a change in the current context, so it appears beneath the FONT line for the
        // open font.
        reportResourceModification("CIDSet updated");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#CIDToGIDMapUpdatedInType0Font(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean CIDToGIDMapUpdatedInType0Font(PDFFont font)
    {
        reportResourceModification("CIDToGIDMap updated");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#alternateColorSpaceUsedAsInvalidICCProfileFound(com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpaceICCBased)
     */
    public boolean alternateColorSpaceUsedAsInvalidICCProfileFound(PDFColorSpaceICCBased pIccCS)
    {
        // Recorded at document level, without context headers. The second line holds the colour
        // space's name through toString.
        report(0,"ICCProfile based color space found with invalid ICC profile. Falling back to alternate color space.",PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        report(1,pIccCS.getName().toString(),PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#alternatePresentationsRemovedFromNameTree()
     */
    public boolean alternatePresentationsRemovedFromNameTree()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#alternatesRemovedFromImage(com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage)
     */
    public boolean alternatesRemovedFromImage(PDFXObjectImage image)
    {
        // A change headed by the open XObject entry. It goes to aissues because the source is
        // empty.
        reportResourceModification("Alternates removed from image XOject");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#annotWithInvalidFlagValueRemoved(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation)
     */
    public boolean annotWithInvalidFlagValueRemoved(PDFAnnotation annotation)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#annotationAppearanceSet(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation)
     */
    public boolean annotationAppearanceSet(PDFAnnotation annotation)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#annotationFlagsSet(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation, int, int)
     */
    public boolean annotationFlagsSet(PDFAnnotation annot, int oldFlags, int newFlags)
    {
        // Example: old flags 2 and new flags 4 produce "Annotation flags repaired (Old: 2, New:
        // 4)", headed by the current annotation.
        reportResourceModification("Annotation flags repaired (Old: " + oldFlags + ", New: " + newFlags + ")");
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#asKeyRemovedFromOptionalContentConfig()
     */
    public boolean asKeyRemovedFromOptionalContentConfig()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#cMapEmbeddedInType0Font(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean cMapEmbeddedInType0Font(PDFFont font)
    {
        // A change recorded under the open font context.
        reportResourceModification("CMap embedded");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#charSetUpdatedInType1Font(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean charSetUpdatedInType1Font(PDFFont font)
    {
        reportResourceModification("CharSet updated");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#conversionSummary(boolean, boolean)
     */
    public boolean conversionSummary(boolean fixesApplied, boolean unfixableFound)
    {
        // Only fixesApplied selects the line; unfixableFound is not read. The line goes only to
        // archiveSummary.
        if(fixesApplied)
        {
            report(0, "CONVERSION SUMMARY: PDFAService reports that PDF/A fixes were applied.", 
            		PDFA2BasicConversionHandler.this.ARCHIVESUMMARYCONST,"");
        }
        else
        {
            report(0, "CONVERSION SUMMARY: PDFAService reports that no PDF/A fixes were applied.", 
            		PDFA2BasicConversionHandler.this.ARCHIVESUMMARYCONST,"");
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#defaultColorSpaceSet(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpace)
     */
    public boolean defaultColorSpaceSet(ASName colorSpaceName, PDFColorSpace colorSpace)
    {
        // colorSpaceName must be non-null because asString is called on it. The message names the
        // colour space key that was set.
        reportResourceModification(colorSpaceName.asString() + " color space set");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#embeddedFileRemovedFromNameTree(com.adobe.internal.pdftoolkit.pdf.document.PDFFileSpecification)
     */
    public boolean embeddedFileRemovedFromNameTree(PDFFileSpecification fileSpec)
    {
        // Recorded at document level. The file specification passed in is not included in the
        // text.
        reportModification("EmbeddedFiles name tree removed");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#extGStateHTPKeyRemoved(com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState)
     */
    public boolean extGStateHTPKeyRemoved(PDFExtGState extGState)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#fileStructureErrorsFixed(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet, com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet)
     */
    public boolean fileStructureErrorsFixed(PDFA2ErrorSet<PDFA2AbstractFileStructureErrorCode> errorsFound,
            PDFA2ErrorSet<PDFA2AbstractFileStructureErrorCode> errorsFixed)
    {
        // Each non-empty set adds one line to aissues, because the source is empty. Neither
        // globalErrorMap nor the errorsFound field is touched, and the parameter named errorsFound
        // shadows that field.
        if(errorsFound.hasErrors())
            report(0, "FileStructureErrorsFound: " + errorsFound.toString(), PDFA2BasicConversionHandler.this.ARCHIVEERRORSCONST,"");
        if(errorsFixed.hasErrors())
            report(0, "FileStructureErrorsFixed: " + errorsFixed.toString(), PDFA2BasicConversionHandler.this.ARCHIVEERRORSCONST,"");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#fontEmbedded(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean fontEmbedded(PDFFont font)
    {
        // A change headed by the FONT line of the font being scanned.
        reportResourceModification("Font embedded");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#getAnnotationAppearance(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation, com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAppearance)
     */
    public boolean getAnnotationAppearance(PDFAnnotation annotation, PDFAppearance appearance)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#getColorSpaceBasedOnColorComponents(int, com.adobe.internal.pdftoolkit.services.pdfa2.ColorSpaceContainer)
     */
    public boolean getColorSpaceBasedOnColorComponents(int colorComponents, ColorSpaceContainer container)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#getValidICCProfile(com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFICCProfile)
     */
    public PDFICCProfile getValidICCProfile(PDFICCProfile profile)
    {
        // Returns null, so no replacement profile is supplied.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#illegalActionRemoved(com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAction)
     */
    public boolean illegalActionRemoved(PDFAction action)
    {
        // Recorded as a change in the current context. The action object is not described in the
        // text.
        reportResourceModification("Action removed");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#illegalAdditionalActionsRemoved(com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActions)
     */
    public boolean illegalAdditionalActionsRemoved(PDFAdditionalActions actions)
    {
        reportResourceModification("Additional actions removed");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#illegalAnnotationRemoved(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation)
     */
    public boolean illegalAnnotationRemoved(PDFAnnotation annotation)
    {
        reportResourceModification("Illegal annotation removed");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#illegalInstructionRemoved(com.adobe.internal.pdftoolkit.core.types.ASName)
     */
    public boolean illegalInstructionRemoved(ASName op)
    {
        // The operator name is concatenated into the text; a null value would print as "null".
        reportResourceModification("Illegal instruction removed: " + op);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#illegalInterpolationRemoved()
     */
    public boolean illegalInterpolationRemoved()
    {
        reportResourceModification("Illegal interpolation removed");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#inlineImageInvalidFilterReplaced(com.adobe.internal.pdftoolkit.core.types.ASName)
     */
    public boolean inlineImageInvalidFilterReplaced(ASName newFilter)
    {
        // Chooses the wording by newFilter: null gives the removal message, and otherwise the new
        // filter's name is quoted.
        if (newFilter == null)
            reportResourceModification("Inline image LZW filter removed");
        else
            reportResourceModification("Inline image LZW filter replaced with \"" + newFilter.asString() + "\"");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#javaScriptNameTreeRemoved()
     */
    public boolean javaScriptNameTreeRemoved()
    {
        // A document-level change stored in aissues without context headers.
        reportModification("JavaScript name tree removed");
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#jpxDecodeFilterReplaced(com.adobe.internal.pdftoolkit.services.pdfa2.error.PDFA2ErrorSet, com.adobe.internal.pdftoolkit.pdf.filters.PDFFilterList)
     */
    public boolean jpxDecodeFilterReplaced(PDFA2ErrorSet<PDFA2AbstractXObjectErrorCode> errors,
            PDFFilterList filterList)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#nonNormalAnnotAppearanceRemoved(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation, com.adobe.internal.pdftoolkit.core.types.ASName)
     */
    public boolean nonNormalAnnotAppearanceRemoved(PDFAnnotation annotation, ASName apType)
    {
        // apType is rendered through toString, so it must be non-null.
        reportResourceModification("Non-normal appearance removed (" + apType.toString() + ")");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#normalAPDictConvertedToStream(com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation)
     */
    public boolean normalAPDictConvertedToStream(PDFAnnotation annotation)
    {
        reportResourceModification("Normal appearance dictionary converted to stream");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#notdefGlyphRemoved(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean notdefGlyphRemoved(PDFFont font)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#openActionRemovedFromCatalog(com.adobe.internal.pdftoolkit.pdf.document.PDFOpenAction)
     */
    public boolean openActionRemovedFromCatalog(PDFOpenAction openAction)
    {
        // Recorded at document level, without context headers.
        reportModification("Illegal OpenAction entry removed from catalog");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#opiRemovedFromXObject(com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject)
     */
    public boolean opiRemovedFromXObject(PDFXObject xObject)
    {
        reportResourceModification("OPI removed from XObject");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#orderKeyRemovedFromOptionalContentConfig()
     */
    public boolean orderKeyRemovedFromOptionalContentConfig()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#pdfaInfoSetInMetadata(com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConformanceLevel)
     */
    public boolean pdfaInfoSetInMetadata(PDFA2ConformanceLevel conformance)
    {
        // The conformance level is concatenated through its toString.
        reportModification("PDF/A metadata set to " + conformance);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#pdfaOutputIntentSet(com.adobe.internal.pdftoolkit.pdf.interchange.prepress.PDFOutputIntent)
     */
    public boolean pdfaOutputIntentSet(PDFOutputIntent intent)
    {
        reportModification("PDF/A output intent set");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#postScriptXObjectRemoved(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectPostScript)
     */
    public boolean postScriptXObjectRemoved(ASName name, PDFXObjectPostScript xObject)
    {
        // The name is concatenated directly into the text; a null name prints as "null".
        reportResourceModification("PostScript XObject (" + name + ") removed from content stream");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#presStepsRemoved(com.adobe.internal.pdftoolkit.pdf.page.PDFPage)
     */
    public boolean presStepsRemoved(PDFPage page)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#psRemovedFromXObject(com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm, com.adobe.internal.pdftoolkit.core.types.ASName)
     */
    public boolean psRemovedFromXObject(PDFXObjectForm xObject, ASName entryName)
    {
        reportResourceModification("PS or Subtype2 removed from form XObject (" + entryName + ")");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#referenceXObjectRemoved(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm)
     */
    public boolean referenceXObjectRemoved(ASName name, PDFXObjectForm xObject)
    {
        reportResourceModification("Reference XObject (" + name + ") removed from content stream");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#renderingIntentOverridden(com.adobe.internal.pdftoolkit.core.types.ASName, com.adobe.internal.pdftoolkit.core.types.ASName)
     */
    public boolean renderingIntentOverridden(ASName oldIntent, ASName newIntent)
    {
        // Both intent names must be non-null because asString is called on each.
        reportResourceModification("Rendering intent overridden (Old: " + oldIntent.asString() + ", " + newIntent.asString() + ")");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#requirementsRemovedFromCatalog()
     */
    public boolean requirementsRemovedFromCatalog()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#schemasForInsertion(java.util.Collection, java.util.Collection)
     */
    public boolean schemasForInsertion(Collection<PDFA2InvalidNamespaceUsage> invalidUsage,
            Collection<PDFA2XMPSchema> schemas)
    {
        // Four lines go to aissues in this order: a heading, the remaining invalid usage, a second
        // heading, then the schemas. Indent levels have no effect there.
        report(0,"METADATA: Invalid Usage Remaining.", PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        report(1,invalidUsage.toString(), PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        report(0,"METADATA: Schemas to be inserted into the XMP.", PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        report(1,schemas.toString(), PDFA2BasicConversionHandler.this.ARCHIVEMODANDISSUESCONST,"");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#streamObjectDLKeyRemoved(com.adobe.internal.pdftoolkit.pdf.document.PDFStream)
     */
    public boolean streamObjectDLKeyRemoved(PDFStream stream)
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#transferFunctionRemoved(com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState, com.adobe.internal.pdftoolkit.core.types.ASName)
     */
    public boolean transferFunctionRemoved(PDFExtGState extGState, ASName trEntryName)
    {
        // The entry name is concatenated into the text. The message is headed by the current
        // context.
        reportResourceModification("Transfer function removed or reset (" + trEntryName + ")");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#trueTypeFontReEmbedded(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean trueTypeFontReEmbedded(PDFFont font)
    {
        reportResourceModification("True Type font re-embedded");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#getUnicodeValue(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont, java.lang.Integer)
     */
    public byte[] getUnicodeValue(PDFFont font, Integer glyphId)
    {
        // Returns null, so no Unicode value is supplied for the glyph.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#wModeUpdatedInType0Font(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean wModeUpdatedInType0Font(PDFFont font)
    {
        reportResourceModification("CIDToGIDMap updated");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#widthsMetricsUpdated(com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont)
     */
    public boolean widthsMetricsUpdated(PDFFont font)
    {
        // A change recorded under the open font context.
        reportResourceModification("Widths metrics updated");
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler#xfaRemoved()
     */
    public boolean xfaRemoved()
    {
        // A document-level change stored in aissues.
        reportModification("XFA removed");
        return true;
    }
    //PDFA2Handler END##################################################################################################
    private final int ARCHIVEERRORSCONST = 1;
    /**
     * report tests the type only against ARCHIVESUMMARYCONST, so the values 1 and 2 are routed in
     * the same way.
     */
    private final int ARCHIVEMODANDISSUESCONST = 2;
    /**
     * The summary type: the only one written to archiveSummary, and the only one kept out of
     * aissues.
     */
    private final int ARCHIVESUMMARYCONST = 3;
    
    /**
     * Same text as the literal prefixes written in reportResourceError and reportError.
     */
    private final String kUnfixableIssueLabel = "UNFIXABLE ISSUE(S): ";
    private final String kFixAppliedLabel = "FIX APPLIED: ";
    /**
     * Category keys for globalErrorMap. Each error callback passes one as source, and a non-empty
     * key is what sends a message to the map.
     */
    private final String CATALOGERROR = "CATALOG ERROR";
    private final String DOCMETADATAERROR = "DOC METADATA ERROR";
    private final String FILESTRUCTURERROR = "FILE STRUCTURE ERROR";
    private final String BOOKMARKERROR = "BOOKMARK ERROR";
    private final String OUTPUTINTENTERROR = "OUTPUT INTENT ERROR";
    private final String ANNOTATIONERROR = "ANNOTATION ERROR";
    private final String COLORSPACEERROR = "COLOR SPACE ERROR";
    private final String CONTENTERROR = "CONTENT ERROR";
    private final String EXTJSSTATEERROR = "EXTJS STATE ERROR";
    private final String FONTERROR = "FONT ERROR";
    private final String FORMFIELDERROR = "FORM FIELD ERROR";
    private final String PAGEERROR = "PAGE ERROR";
    private final String PATTERNERROR = "PATTERN ERROR";
    private final String XOBJECTERROR = "XOBJECT ERROR";
    private final String DOCXMP = "DOCXMP";
    
    /**
     * Maps a category string to its messages in arrival order. It is created in the constructor
     * and never replaced, so it keeps accumulating across every run the same instance handles.
     */
    private Map<String,ArrayList<String>> globalErrorMap;
    
    /**
     * True once reportError, or reportResourceError with a non-empty set, has recorded an issue.
     * It does not reflect the flag the service passes to endDocumentScan.
     */
    public boolean hasErrors()
    {
        return this.errorsFound;
    }

    /**
     * Returns the map itself rather than a copy, so callers see later additions and any changes
     * they make are shared with the handler.
     */
    public Map<String,ArrayList<String>> getArchiveErrorReport()
    {
    	return this.globalErrorMap;
    }
    
    public String getConfigName(PDFOCConfig config, Set<String> names)
    {
        // Returns null, so no configuration name is supplied.
        return null;
    }
    
	/**
	 * Starts with an empty resource stack and the display counter at -1, so the first entry at
	 * depth 1 is printed. The final fields are already set by their initialisers before this body
	 * runs.
	 */
	public PDFA2BasicConversionHandler()
    {
        this.resourceChain = new ArrayList();
        this.annot = null;
        this.lastResourceDisplayed = -1;
        this.archiveSummary = new StringBuilder();
        this.aissues = new ArrayList<String>();
        this.globalErrorMap = new HashMap<String,ArrayList<String>>();
    }
    
}
