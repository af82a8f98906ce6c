package coldfusion.pdf;

import coldfusion.server.ServiceFactory;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.content.Instruction;
import com.adobe.internal.pdftoolkit.pdf.document.PDFContents;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenAction;
import com.adobe.internal.pdftoolkit.pdf.document.PDFResources;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpace;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpaceICCBased;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFICCProfile;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont;
import com.adobe.internal.pdftoolkit.pdf.graphics.optionalcontent.PDFOCObject;
import com.adobe.internal.pdftoolkit.pdf.graphics.optionalcontent.PDFOCProperties;
import com.adobe.internal.pdftoolkit.pdf.graphics.patterns.PDFPatternTiling;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectForm;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectImage;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObjectPostScript;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAction;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActions;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationWidget;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.PDFBookmark;
import com.adobe.internal.pdftoolkit.pdf.interchange.prepress.PDFOutputIntent;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAConformanceLevel;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAConversionHandler;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSet;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetAnnotation;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetBookmark;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetCatalog;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetColorSpace;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetContent;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetExtGState;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetField;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetFileStructure;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetFont;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetMetadata;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetOutputIntent;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetPage;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetPattern;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAErrorSetXObject;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAInvalidNamespaceUsage;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFASaveTypes;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAXMPSchema;
import com.adobe.internal.pdftoolkit.xml.XMLElement;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.awt.color.ICC_Profile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The convert callbacks that handle PDF/A conversion events.
 * Modifications to the PDF and errors are collected into archive reports.
 *
 */

public class PDFABasicConversionHandler
    implements PDFAConversionHandler
{

    /**
     * This is set by any unfixable report and never cleared in this class, so one handler covers
     * one conversion. hasErrors exposes it.
     */
    boolean errorsFound = false;
    public PDFASaveTypes saveTypes;
    private PDFField field;
    private boolean fieldDisplayed;
    private PDFPage page;
    private boolean pageDisplayed;
    private int pageIndex;
    private PDFAnnotation annot;
    private boolean annotDisplayed;
    /**
     * Stack of the resources currently being scanned, innermost last. The begin*Scan callbacks for
     * color spaces, fonts, patterns and XObjects push, and the matching end*Scan callbacks pop.
     */
    private ArrayList resourceChain = new ArrayList();
    /**
     * Index of the deepest chain entry whose header has been printed, where -1 means none.
     */
    private int lastResourceDisplayed = -1;
    private StringBuilder archiveSummary = new StringBuilder();
    private ArrayList<String> aissues = new ArrayList<>();

    /**
     * Routing codes for report(). Only ARCHIVESUMMARYCONST is distinguished; the other two are
     * routed the same way.
     */
    final private int ARCHIVEERRORSCONST = 1;
    final private int ARCHIVEMODANDISSUESCONST = 2;
    final private int ARCHIVESUMMARYCONST = 3;

    final private String kUnfixableIssueLabel = "UNFIXABLE ISSUE(S): ";
    final private String kFixAppliedLabel = "FIX APPLIED: ";

    final private String CATALOGERROR = "CATALOG ERROR";
    final private String DOCMETADATAERROR = "DOC METADATA ERROR";
    final private String FILESTRUCTURERROR = "FILE STRUCTURE ERROR";
    final private String BOOKMARKERROR = "BOOKMARK ERROR";
    final private String OUTPUTINTENTERROR = "OUTPUT INTENT ERROR";
    final private String ANNOTATIONERROR = "ANNOTATION ERROR";
    final private String COLORSPACEERROR = "COLOR SPACE ERROR";
    final private String CONTENTERROR = "CONTENT ERROR"; 
    final private String EXTJSSTATEERROR = "EXTJS STATE ERROR";
    final private String FONTERROR = "FONT ERROR";
    final private String FORMFIELDERROR = "FORM FIELD ERROR";
    final private String PAGEERROR = "PAGE ERROR";
    final private String PATTERNERROR= "PATTERN ERROR";
    final private String XOBJECTERROR = "XOBJECT ERROR";

    /**
     * Keyed by the error label constants above. Each value lists entries in arrival order.
     */
    private Map<String, ArrayList<String>> globalErrorMap = new HashMap();


    /**
     * One entry of resourceChain. The name may be null, in which case nothing is printed after the
     * kind label.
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
     * Method with typical parameter for reporting resource errors
     *
     * @param errorSet - the PDFAErrorSet for the resource in which the error was encountered
     * @param source - the source of the errors
     */
    private void reportResourceError(PDFAErrorSet errorSet, String source)
    {
        // A null or empty error set records nothing and leaves errorsFound unchanged.
        if ((errorSet != null) && errorSet.hasErrors())
        {
            errorsFound = true;
            reportResourceIssue(kUnfixableIssueLabel + errorSet.toString(), source);
        }
    }

    /**
     * Method with typical parameter for reporting resource modifications
     *
     * @param modification describes the modification
     */
    private void reportResourceModification(String modification)
    {
        // The empty source routes every modification to aissues. Context headers are still
        // prefixed as for errors.
        reportResourceIssue(kFixAppliedLabel + modification, "");
    }

    /**
     * Method for reporting resource issues and modifications
     *
     * @param issue describes the issue
     * @param source lable for issue type
     */
    private void reportResourceIssue(String issue, String source)
    {
        StringBuilder res = new StringBuilder();

        // Context headers for the field, page, annotation and resources are prepended to the issue
        // text itself. Each header therefore appears only in the entry that first needed it, in
        // whichever list that entry lands.
        try
        {
            int indentLevel = 0;
            // Each context header is printed once per scope. The flag is cleared by the matching
            // end*Scan callback.
            if (field != null)
            {
                if (!fieldDisplayed)
                {
                    res.append("FIELD: " + field.getQualifiedName() + "\n");
                    fieldDisplayed = true;
                }
            }
            if (page != null)
            {
                if (!pageDisplayed)
                {
                    res.append("PAGE: " + pageIndex + "\n");
                    pageDisplayed = true;
                }
            }
            if (annot != null)
            {
                indentLevel++;

                if (!annotDisplayed)
                {
                    String subtype = annot.getSubtype().asString();
                    String id = annot.getID();

                    // An annotation with no ID that is a widget bound to a field is labelled with
                    // the field's qualified name. Otherwise the subtype is followed by the ID, or
                    // by an empty string.
                    if (id == null)
                    {
                        if (annot instanceof PDFAnnotationWidget)
                        {
                            PDFAnnotationWidget widget = (PDFAnnotationWidget) annot;
                            if (widget.isField())
                            {
                                id = widget.getField().getQualifiedName();
                                res.append("FIELD/ANNOT (" + subtype + "): " +
                                              ((id!=null) ? id : "") +  "\n");
                            }
                            else
                                res.append("ANNOT (" + subtype + "): " + 
                                                    ((id!=null) ? id : "") +  "\n");
                        }
                        else
                            res.append("ANNOT (" + subtype + "): " + 
                                                ((id!=null) ? id : "") + "\n");
                    }
                    else
                        res.append("ANNOT (" + subtype + "): "+ ((id!=null) ? id : "") + "\n");

                    annotDisplayed = true;
                }
            }
            if (resourceChain != null)
            {
                for (Iterator iter = resourceChain.iterator(); iter.hasNext(); )
                {
                    indentLevel++;

                    ResourceInfo info = (ResourceInfo)iter.next();

                    // A resource header is printed only while the running level exceeds
                    // lastResourceDisplayed, and each printed header advances
                    // lastResourceDisplayed by one. An annotation in scope adds one to the level
                    // before the chain is walked.
                    if (indentLevel > lastResourceDisplayed)
                    {
                        ASName name = info.resourceName;
                        PDFObject resource = info.resource;

                        String label;
                        if (resource instanceof PDFColorSpace)
                        {
                            ASName subtype = ((PDFColorSpace)resource).getName();
                            label = "COLOR SPACE (" + subtype + "): ";
                        }
                        else
                            if (resource instanceof PDFFont)
                            {
                                ASName subtype = ((PDFFont)resource).getSubtype();
                                label = "FONT (" + subtype + "): ";
                            }
                            else
                                if (resource instanceof PDFXObject)
                                {
                                    ASName subtype = ((PDFXObject)resource).getSubtype();
                                    label = "XOBJECT (" + subtype + "): ";
                                }
                                else
                                    if (resource instanceof PDFPatternTiling)
                                    {
                                        String subtype = String.valueOf(((PDFPatternTiling)resource).getPatternType());
                                        label = "PATTERN (Type " + subtype + "): ";
                                    }
                                    else
                                        throw new RuntimeException("Test code is missing support for a resource type.");

                        res.append(label + ((name != null) ? name.asString() : "") + "\n");
                        lastResourceDisplayed++;
                    }
                }
            }
            res.append(issue + "\n");
            // Errortype 0 leaves routing to the source alone. A label files the entry in
            // globalErrorMap, and the empty source used for modifications puts it in aissues.
            report(0, res.toString(), 0, source);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Method to report output intents errors
     *
     * @param intent is the output intent in error
     * @param errors contains the errors related to the output intent
     */
    private void report(PDFOutputIntent intent, PDFAErrorSet errors)
    {
        try
        {
            reportError(0, "OUTPUT INTENT: " + intent.getSubType().asString(), OUTPUTINTENTERROR);
        }
        catch (PDFException e)
        {
            throw new RuntimeException("Could not get output intent subtype", e);
        }

        // The subtype line and the error text become two separate entries under OUTPUTINTENTERROR.
        // Their indent levels are dropped because they are not summary entries.
        reportError(1, errors.toString(), OUTPUTINTENTERROR);
    }
     /**
     * Method to report bookmark errors
     *
     * @param bookmark is the bookmark element in error
     * @param errors contains the errors related to the bookmark element
     */
    private void report(PDFBookmark bookmark, PDFAErrorSet errors)
    {
        try
        {
            reportError(0, "BOOKMARK: " + bookmark.getTitle(), BOOKMARKERROR);
        }
        catch (PDFException e)
        {
            throw new RuntimeException("Could not get output intent subtype", e);
        }

        // As with output intents, the title and the errors are stored as two entries under
        // BOOKMARKERROR.
        reportError(1, errors.toString(),BOOKMARKERROR);
    }

    /**
     * Method with typical parameters for reporting internal sources of errors
     *
     * @param indentLevel
     * @param message is the description of the error
     * @param source label for issue type
     */
    private void reportError(int indentLevel, String message, String source)
    {
        // Every unfixable report sets the flag, and nothing in this class resets it.
        errorsFound = true;
        report(indentLevel, "UNFIXABLE ISSUE(S): " + message, ARCHIVEERRORSCONST,source);
    }

    /**
     *  Method with typical parameters for reporting internal applied fixes
     *
     *  @param modification is the description of the modification applied
     */
    private void reportModification(String modification)
    {
        report(0,"FIX APPLIED: " + modification, ARCHIVEMODANDISSUESCONST,"");
    }

    /**
     * Method for reporting internal PDF/A issues and applied fixes
     *
     * @param indentLevel to force indentation
     * @param message is the description of the error
     * @param errortype the type of error being reported
     * @param source the error type as a label
     */
    private void report(int indentLevel, String message, int errortype, String source)
    {

        String indent = "";
        for (int i = 0; i < indentLevel; i++)
        {
            indent += "  ";
        }

        // Only summary entries are indented and kept in archiveSummary. Entries in aissues and
        // globalErrorMap are stored without indentation, so indentLevel has no effect on them.
        if (errortype == ARCHIVESUMMARYCONST){
            archiveSummary.append(indent+message + "\n");
        }

        // Routing rule: a non-summary entry with an empty source goes to aissues, and one with a
        // non-empty source is filed under that label in globalErrorMap. ARCHIVEERRORSCONST and
        // ARCHIVEMODANDISSUESCONST route alike. Only ARCHIVESUMMARYCONST is told apart, and a
        // summary entry with a non-empty source would land both in archiveSummary and in the map.
        if(source.equals("") && errortype != ARCHIVESUMMARYCONST){
            aissues.add(message);
        }

        // The first entry for a label creates its list. Later entries append, so each list keeps
        // arrival order.
        if(!source.equals("")){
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


    /** Called when an object is pushed onto the resourceChain stack */
    private void pushResourceInfo(ASName resourceName, PDFObject resource)
    {
        resourceChain.add(new ResourceInfo(resourceName, resource));
    }

    /** Called when an object is popped off the resourceChain stack */
    private void popResourceInfo()
    {
        // Each pop must follow a matching push from a begin*Scan callback. On an empty chain,
        // remove(-1) throws IndexOutOfBoundsException.
        resourceChain.remove(resourceChain.size()-1);
        // Clamping to the new top index lets the next resource pushed at this depth get its own
        // header. For example, with two entries and lastResourceDisplayed at 1, a pop leaves one
        // entry and sets it back to 0.
        if (lastResourceDisplayed >= resourceChain.size())
            lastResourceDisplayed = resourceChain.size()-1;
    }

    /**
     * This is a notification that an error has been detected while scanning or repairing.
     *
     * @param errors The errors that have been detected in the annotation.
     * @return Value indicating how this Callback should be handled.
     */
    public boolean annotationError(PDFAErrorSetAnnotation errors)
    {
        reportResourceError(errors, ANNOTATIONERROR);
        return true;
    }

    /**
     * When scanning for annotation errors this is called before an individual
     * annotation is scanned for errors.
     *
     * @param annot The annot about to be scanned for errors.
     *
     * @return The value indicating how this Callback should be handled.
     */
    public boolean beginAnnotationScan(PDFAnnotation annot)
    {
        // The annotation stays in scope until endAnnotationScan. While set, it adds one to the
        // level used for resource headers.
        this.annot = annot;
        return true;
    }

    /**
     * This is called before the starting the scan of a PDF Document for Annotation
     * Errors.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginAnnotationsScan()
    {
        return true;
    }


    /**
     * This is called at the begining of a scan of a color space.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginColorSpaceScan(ASName name, PDFColorSpace colorSpace)
    {
        pushResourceInfo(name, colorSpace);
        return true;
    }

    /**
     * This is called at the begining of a scan of a contents of a document.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginContentScan(PDFContents contents, PDFResources resources)
    {
        return true;
    }

    /**
     * This is called at the begining of a scan of Doc metadata.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginDocMetadataScan()
    {
        return true;
    }

    /**
     * This is called at the begining of the scanning of a PDF document.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginDocumentScan()
    {
        return true;
    }

    /**
     * This is called at the begining of a scan of a font belonging to a document
     * or resources on a page.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginFontScan(ASName name, PDFFont font)
    {
        pushResourceInfo(name, font);
        return true;
    }

    /**
     * This is called at the beginning of the process of scanning for PDFA compliance
     * file structure errors in a PDF document
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginFileStructureScan()
    {
        return true;
    }

    /**
     * This is called at the beginning of a scan of a Form Field
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginFormFieldScan(PDFField field)
    {
        // The field stays in scope, and its header is prefixed to the next resource issue, until
        // endFormFieldScan clears it.
        this.field = field;
        return true;
    }

    /**
     * This is called at the beginning of a scan of the Form tree
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginFormFieldTreeScan()
    {
        return true;
    }

    /**
     * This is called at the beginning of a scan of output intents
     *
     * @return The value indicating how PDFAService should continue
     */
    public boolean beginOutputIntentScan()
    {
        return true;
    }

    /**
     * This is called at the beginning of a scan of the PDF/A errors in the scope
     * of a PDF page.
     *
     * @param page The page about to be scanned
     * @param index The index of the page
     *
     * @return The value indicating how PDFAService should continue
     */
    public boolean beginPageScan(com.adobe.internal.pdftoolkit.pdf.page.PDFPage page, int index)
    {
        // The index appears as given in the PAGE header. endPageScan resets it to 0 along with the
        // display flag.
        this.page = page;
        this.pageIndex = index;
        return true;
    }

    /**
     * This is called at the beginning of a scan of the page tree
     *
     * @return The value indicating how PDFAService should continue
     */
    public boolean beginPageTreeScan()
    {
        return true;
    }

    /**
     * This is called at the begining of the scanning of a pattern.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginPatternScan(ASName name, PDFPatternTiling pattern)
    {
        pushResourceInfo(name, pattern);
        return true;
    }

    /**
     * This is called at the begining of a scan of an  xobject.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean beginXObjectScan(ASName name, PDFXObject xObject)
    {
        pushResourceInfo(name, xObject);
        return true;
    }

    /**
        * This is a notification that an error has been detected while scanning a
        * bookmark.
        *
        * @param errors The errors that have been detected in this Bookmark instance
        *
        * @return Value indicating how this Bookmark should be handled.
        */
    public boolean bookmarkError(PDFBookmark bookmark, PDFAErrorSetBookmark errors)
        {
            report(bookmark, errors);
            return true;
        }
    /**
     * This is a notification that an error has been detected in the catalog.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean catalogError(PDFAErrorSetCatalog errors)
    {
        reportError(0, errors.toString(), CATALOGERROR);
        return true;
    }

    /**
     * This is a notification that an error has been detected while scanning
     * a color space.
     *
     * @param errors The errors that have been detected in this ColorSpace instance
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean colorSpaceError(PDFAErrorSetColorSpace errors)
    {
        reportResourceError(errors, COLORSPACEERROR);
        return true;
    }

    /**
     * This is a notification that an error has been detected while scanning
     * a Content.
     *
     * @param errors The errors that have been detected in this content
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean contentError(ASName operatorName, PDFAErrorSetContent errors)
    {
         reportResourceError(errors, CONTENTERROR);
         return true;
    }

    /**
     * This is a notification that an error has been detected while scanning
     * the Doc metadata.
     *
     * @param errors The errors that have been detected in Doc metadata
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean docMetadataError(PDFAErrorSetMetadata errors)
    {
         reportError(0,errors.toString(), DOCMETADATAERROR);
         return true;
    }

    /**
     * This is called at the end of the scanning of an annotation.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endAnnotationScan()
    {
        annot = null;
        annotDisplayed = false;
        return true;
    }

    /**
     * This is called after the scan for annotation errors is completed.
     *
     * @return the value indicating how this callback should be handled.
     */
    public boolean endAnnotationsScan()
    {
        return true;
    }

    /**
     * This is called at the end of a scan of a color space.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endColorSpaceScan()
    {
        popResourceInfo();
        return true;
    }

    /**
     * This is called at the end of a scan of a contents.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endContentScan()
    {
        return true;
    }


    /**
     * This is called at the end of a scan of Doc metadata.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endDocMetadataScan()
    {
        return true;
    }

    /**
     * This is called at the end of a scan of an entire PDF document.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endDocumentScan(boolean errorsFound)
    {
         // The parameter shadows the field, so the summary reflects the flag passed in by the
         // service, not the errors recorded by this handler.
         if (errorsFound) {
            report(0, "VALIDATION SUMMARY: PDFAService reports that un-fixed PDF/A errors were found." , ARCHIVESUMMARYCONST,"");
         }
         else {
             report(0, "VALIDATION SUMMARY: PDFAService reports that no un-fixed PDF/A errors were found."  , ARCHIVESUMMARYCONST, "");
         }
         return true;
    }

    /**
     * This is called at the end of the scanning of a font.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endFontScan()
    {
        popResourceInfo();
        return true;
    }


    /**
     * This is called at the end of the scanning of the file structure.
     *
     * @param saveTypes The SaveTypes the user can apply to save the PDF as PDFA
     */
    public boolean endFileStructureScan(PDFASaveTypes saveTypes)
    {
        // saveTypes stays null until the file-structure scan ends, so getSaveType returns null
        // before then.
        this.saveTypes = saveTypes;
        return true;
    }

    public PDFASaveTypes getSaveType()
    {
        return this.saveTypes;
    }

    /**
     * This is called at the end of a scan of a Form Field
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endFormFieldScan()
    {
        field = null;
        fieldDisplayed = false;
        return true;
    }

    /**
     * This is called at the end of a scan of the Form tree
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endFormFieldTreeScan()
    {
        return true;
    }

    /**
     * This is called at the end of the scanning of PDF A output intents.
     *
     * @return The value indicating how PDFAService should continue
     */
    public boolean endOutputIntentScan()
    {
        return true;
    }

    /**
     * This is called at the end of the scanning of a PDF/A error in the scope
     * of a PDF page.
     *
     * @return The value indicating how PDFAService should continue
     */
    public boolean endPageScan()
    {
        page = null;
        pageIndex = 0;
        pageDisplayed = false;
        return true;
    }


    /**
     * This is called at the end of the scanning of the page tree
     *
     * @return The value indicating how PDFAService should continue
     */
    public boolean endPageTreeScan()
    {
        return true;
    }


    /**
     * This is called at the end of a scan of a pattern.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endPatternScan()
    {
        popResourceInfo();
        return true;
    }

    /**
     * This is called at the end of a scan of an  xobject.
     *
     * @return The value indicating how this callback should be handled.
     */
    public boolean endXObjectScan()
    {
        popResourceInfo();
        return true;
    }


    public boolean extGStateError(PDFExtGState extGState, PDFAErrorSetExtGState errors)
    {
        reportResourceError(errors, EXTJSSTATEERROR);
        return true;
    }

     public boolean fileStructureError(final PDFAErrorSetFileStructure errors)
    {
         // An empty error set records nothing. True is returned either way.
         if (errors.hasErrors())
         {
             reportError(0, errors.toString(), FILESTRUCTURERROR);
             return true;
         }
         return true;  // return true if there is not error;
    }

    public boolean fileStructureErrorsFixed(PDFAErrorSetFileStructure errorsFound, PDFAErrorSetFileStructure errorsFixed)
    {
        // With an empty source these entries go to aissues rather than globalErrorMap, despite
        // ARCHIVEERRORSCONST, and errorsFound is not set.
        if (errorsFound.hasErrors())
            report(0,"FileStructureErrorsFound: " + errorsFound.toString(), ARCHIVEERRORSCONST,"");
        if (errorsFixed.hasErrors())
            report(0,"FileStructureErrorsFixed: " + errorsFixed.toString(), ARCHIVEERRORSCONST,"");

        return true;
    }
    
    public boolean fontError(PDFAErrorSetFont errors)
    {
        reportResourceError(errors, FONTERROR);
        return true;
    }

    public boolean formFieldError(PDFAErrorSetField errors)
    {
        reportResourceError(errors, FORMFIELDERROR);
        return true;
    }

    public boolean outputIntentsError(PDFOutputIntent intent, PDFAErrorSetOutputIntent errors)
    {
        report(intent, errors);
        return true;
    }

    public boolean pageError(PDFAErrorSetPage errors)
    {
        reportResourceError(errors, PAGEERROR);
        return true;
    }

    public boolean patternError(PDFAErrorSetPattern errors)
    {
        reportResourceError(errors, PATTERNERROR);
        return true;
    }

    public boolean xObjectError(PDFAErrorSetXObject errors)
    {
        reportResourceError(errors, XOBJECTERROR);
        return true;
    }

    public boolean openActionRemovedFromCatalog(PDFOpenAction openAction)
    {
        // Catalog- and document-level fixes go through reportModification, so they carry no field,
        // page, annotation or resource headers.
        reportModification("Illegal OpenAction entry removed from catalog");
        return true;
    }

    public boolean ocPropertiesRemovedFromCatalog(PDFOCProperties ocp)
    {
        reportModification("OCProperties entry removed from catalog");
        return true;
    }

    public boolean xfaRemoved()
    {
        reportModification("XFA removed");
        return true;
    }

    public boolean annotWithOffOCRemoved(PDFAnnotation annot)
    {
        reportResourceModification("Annot with optional content \"Off\" removed.");
        return true;
    }

    public boolean annotOnOCEntryRemoved(PDFAnnotation annot, PDFOCObject oc)
    {
        reportResourceModification("Annot with optional content \"On\" made permanently visible.");
         return true;
    }

    public boolean javaScriptNameTreeRemoved()
    {
        reportModification("JavaScript name tree removed");
        return true;
    }

    public boolean embeddedFilesNameTreeRemoved()
    {
        reportModification("EmbeddedFiles name tree removed");
        return true;
    }

    public boolean pdfaInfoSetInMetadata(PDFAConformanceLevel conformance)
    {
        reportModification("PDF/A metadata set to " + conformance);
        return true;
    }

    public boolean opiRemovedFromXObject(PDFXObject xObject)
    {
        reportResourceModification("OPI removed from XObject");
        return true;
    }

    public boolean psRemovedFromXObject(PDFXObjectForm form, ASName entryName)
    {
        reportResourceModification("PS or Subtype2 removed from form XObject (" + entryName + ")");
        return true;
    }

    public boolean xObjectWithOffOCRemoved(ASName name, PDFXObject xObject)
    {
        // Unlike the other XObject fixes, this one is recorded without context headers. The
        // XObject is named only through the name passed in.
        reportModification("XObject (" + name + ") with optional content \"Off\" removed.");
        return true;
    }

    public boolean xObjectOnOCEntryRemoved(PDFXObject xObject, PDFOCObject oc)
    {
        reportResourceModification("XObject with optional content \"On\" made permanently visible.");
        return true;
    }


    public boolean alternatesRemovedFromImage(PDFXObjectImage image)
    {
        reportResourceModification("Alternates removed from image XOject");
        return true;
    }

    public boolean illegalInterpolationRemoved()
    {
        reportResourceModification("Illegal interpolation removed");
        return true;
    }

    public boolean transferFunctionRemovedOrReset(PDFExtGState extGState, ASName trEntryName)
    {
        reportResourceModification("Transfer function removed or reset (" + trEntryName + ")");
        return true;
    }

    public boolean renderingIntentOverridden(ASName oldIntent, ASName newIntent)
    {
        // Both intents must be non-null, since asString is called on each.
        reportResourceModification("Rendering intent overridden (Old: " + oldIntent.asString() + ", " + newIntent.asString() + ")");
        return true;
    }

    public boolean inlineImageLZWFilterReplaced(ASName newFilter)
    {
        // A null filter means the LZW filter was dropped with no replacement.
        if (newFilter == null)
        {
            reportResourceModification("Inline image LZW filter removed");
        }
        else
        {
            reportResourceModification("Inline image LZW filter replaced with \"" + newFilter.asString() + "\"");
        }
        return true;
    }

    public boolean illegalAnnotationRemoved(PDFAnnotation annot)
    {
        reportResourceModification("Illegal annotation removed");
        return true;
    }

    public boolean invisibleHiddenOrNoViewAnnotRemoved(PDFAnnotation annot)
    {
        reportResourceModification("Invisible, hidden, or no-view annotation removed");
        return true;
    }

    public boolean annotationFlagsSet(PDFAnnotation annot, int oldFlags, int newFlags)
    {
        reportResourceModification("Annotation flags repaired (Old: " + oldFlags + ", New: " + newFlags + ")");
        return true;
    }

    public boolean normalAPDictConvertedToStream(PDFAnnotation annot)
    {
        reportResourceModification("Normal appearance dictionary converted to stream");
        return true;
    }

    public boolean nonNormalAnnotAppearanceRemoved(PDFAnnotation annot, ASName apType)
    {
        // apType must be non-null, since toString is called on it.
        reportResourceModification("Non-normal appearance removed (" + apType.toString() + ")");
        return true;
    }

    public boolean illegalActionRemoved(PDFAction action)
    {
        reportResourceModification("Action removed");
        return true;
    }

    public boolean illegalAdditionalActionsRemoved(PDFAdditionalActions aa)
    {
        reportResourceModification("Additional actions removed");
        return true;
    }

    public boolean pdfaOutputIntentSet(PDFOutputIntent outputIntent)
    {
        reportModification("PDF/A output intent set");
        return true;
    }

    public boolean defaultColorSpaceSet(ASName colorSpaceName, PDFColorSpace colorSpace)
    {
        // colorSpaceName must be non-null, since asString is called on it.
        reportResourceModification(colorSpaceName.asString() + " color space set");
        return true;
    }

    public boolean optionalMarkedContentRemoved(ASName ocName)
    {
        reportResourceModification("Optional marked content region (" + ocName + ") removed from content stream");
        return true;
    }

    public boolean referenceXObjectRemoved(ASName name, PDFXObjectForm formXObject)
    {
        reportResourceModification("Reference XObject (" + name + ") removed from content stream");
        return true;
    }

    public boolean postScriptXObjectRemoved(ASName name, PDFXObjectPostScript psXObject)
    {
        reportResourceModification("PostScript XObject (" + name + ") removed from content stream");
        return true;
    }

    public boolean illegalInstructionRemoved(ASName op)
    {
        reportResourceModification("Illegal instruction removed: " + op);
        return true;
    }
   
    public boolean fontEmbedded(PDFFont font)
    {
        reportResourceModification("Font embedded");
        return true;
    }

    public boolean openTypeFontReEmbedded(PDFFont font)
    {
        reportResourceModification("Open Type font re-embedded in CFF format");
        return true;
    }

    public boolean trueTypeFontReEmbedded(PDFFont font)
    {
        reportResourceModification("True Type font re-embedded");
        return true;
    }

    public boolean cMapEmbeddedInType0Font(PDFFont font)
    {
        reportResourceModification("CMap embedded");
        return true;
    }

    public boolean CIDToGIDMapUpdatedInType0Font(PDFFont font)
    {
        reportResourceModification("CIDToGIDMap updated");
        return true;
    }

    public boolean CIDSetUpdatedInType0Font(PDFFont font)
    {
        reportResourceModification("CIDSet updated");
        return true;
    }

    public boolean wModeUpdatedInType0Font(PDFFont font)
    {
        reportResourceModification("CIDToGIDMap updated");
        return true;
    }

	public boolean widthsMetricsUpdated(PDFFont font)
	{
	    reportResourceModification("Widths metrics updated");
	    return true;
	}
	
    public boolean charSetUpdatedInType1Font(PDFFont font)
    {
        reportResourceModification("CharSet updated");
        return true;
    }

    public boolean fontXMPRemoved(PDFFont font)
    {
        reportResourceModification("Invalid XMP in font removed");
        return true;
    }

    public boolean conversionSummary(boolean fixesApplied, boolean unfixableFound)
    {
        // Adds one line to archiveSummary, and only fixesApplied decides its wording.
        if (fixesApplied) {
            report(0, "CONVERSION SUMMARY: PDFAService reports that PDF/A fixes were applied." , ARCHIVESUMMARYCONST,"");
         }
         else {
             report(0, "CONVERSION SUMMARY: PDFAService reports that no PDF/A fixes were applied." , ARCHIVESUMMARYCONST,"");
         }
        return true;
    }

    public boolean schemasForInsertion(Collection<PDFAInvalidNamespaceUsage> invalidUsage, Collection<PDFAXMPSchema> schemas)
    {
        // These entries go to aissues, and the level-1 lines are stored unindented. Each
        // collection is rendered by its toString.
        report(0, "METADATA: Invalid Usage Remaining.", ARCHIVEMODANDISSUESCONST,"");
        report(1, invalidUsage.toString(), ARCHIVEMODANDISSUESCONST,"");
        report(0, "METADATA: Schemas to be inserted into the XMP.", ARCHIVEMODANDISSUESCONST,"");
        report(1, schemas.toString(), ARCHIVEMODANDISSUESCONST,"");
     
        return true;
    }

    public boolean invalidNamespaceUsage(Collection<PDFAInvalidNamespaceUsage> invalidUsage)
    {

        report(0, "METADATA: Invalid Namespace Usage Found.", ARCHIVEMODANDISSUESCONST,"");
        report(1, invalidUsage.toString(), ARCHIVEMODANDISSUESCONST,"");
     
        return true;
    }

    public boolean invalidTypeUsage(Map<XMLElement, PropertyOptions> invalidTypes)
    {
        report(0, "METADATA: Invalid Type Usage Found.", ARCHIVEMODANDISSUESCONST,"");
        report(1, invalidTypes.toString(), ARCHIVEMODANDISSUESCONST,"");

        return true;
    }

    public boolean alternateColorSpaceUsedAsInvalidICCProfileFound(PDFColorSpaceICCBased pIccCS)
    {
        report(0, "ICCProfile based color space found with invalid ICC profile. Falling back to alternate color space.", ARCHIVEMODANDISSUESCONST,"");
        report(1, pIccCS.getName().toString(), ARCHIVEMODANDISSUESCONST,"");

        return true;
    }

    /**
     * Returns a replacement profile chosen by the component count of the given one: 1 selects the
     * gray profile, 3 sRGB and 4 the CMYK file, all read from color_profiles under the server
     * root. Any other count, a profile file that failed to load, or an error while building the
     * replacement yields null, and nothing is reported in that case.
     */
    public PDFICCProfile getValidICCProfile(PDFICCProfile pdficcProfile)
    {
        PDFICCProfile fixedProfile = null;

        String rootDir = ServiceFactory.getRuntimeService().getRootDir();

        // All three profiles are read from disk on every call, whichever one is needed. A read
        // failure only prints the stack trace and leaves that profile null.
        ICC_Profile iccRGBProfile = null;
        try {
 
            iccRGBProfile = ICC_Profile.getInstance(rootDir + File.separator + "color_profiles" + File.separator + "sRGB Color Space Profile.icm");

        } catch (IOException e1) {
            e1.printStackTrace();
        }
     
        ICC_Profile iccCMYKProfile = null;
        try {
 
            iccCMYKProfile = ICC_Profile.getInstance(rootDir + File.separator + "color_profiles" + File.separator + "USWebCoatedSWOP.icc");
 
        } catch (IOException e1) {
            e1.printStackTrace();
        }
     
        ICC_Profile iccGrayProfile = null;
        try {
 
            iccGrayProfile = ICC_Profile.getInstance(rootDir + File.separator + "color_profiles" + File.separator + "BlackWhite.icc");
 
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Select an ICC Profile based on number of components.
        try {
            // The component count has a single value, so at most one of these branches builds a
            // replacement.
            if(pdficcProfile.getNumberOfComponents() == 1){
                fixedProfile = PDFICCProfile.newInstance(pdficcProfile.getPDFDocument(), iccGrayProfile);
            }
            if(pdficcProfile.getNumberOfComponents() == 3){
                fixedProfile = PDFICCProfile.newInstance(pdficcProfile.getPDFDocument(), iccRGBProfile);
            }  
            if(pdficcProfile.getNumberOfComponents() == 4){
                fixedProfile = PDFICCProfile.newInstance(pdficcProfile.getPDFDocument(), iccCMYKProfile);
            }
        }catch(Exception e){}

        // Only a successful replacement is logged, as an entry in aissues.
        if (fixedProfile != null) {
            report(0, "ICCProfile: Replacing invalid ICC profile.", ARCHIVEMODANDISSUESCONST,"");
            return fixedProfile; 
        } 
        else {
            return null;
        }
    }


    public boolean hasErrors(){
        return errorsFound;
    }

    /**
     * Returns the live map, not a copy. Changes made by the caller show up here, and further
     * reports keep adding to the same map.
     */
    public Map<String, ArrayList<String>> getArchiveErrorReport()
    {
        return this.globalErrorMap;
    }

    /**
     * Returns the live list, which later reports continue to extend.
     */
    public ArrayList<String> getArchiveIssuesReport()
    {
        return this.aissues;
    }

    /**
     * The returned string holds the summary as it stands at call time.
     */
    public String getArchiveSummaryReport()
    {
        return archiveSummary.toString();
    }

    /**
     * Unlike the ASName overload, this records nothing and returns false.
     */
    @Override
    public boolean contentError(Instruction instruction, PDFAErrorSetContent errors)
    {
        return false;
    }

	/**
	 * Unlike the ASName overload, this records nothing and returns false.
	 */
	@Override
	public boolean illegalInstructionRemoved(Instruction instruction) {
		return false;
	}
}
