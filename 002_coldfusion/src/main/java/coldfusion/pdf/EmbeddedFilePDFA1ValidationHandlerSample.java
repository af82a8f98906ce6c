/*
 * Validates embedded files against PDF/A-1 and reports only whether any violation was seen. Each
 * error callback ignores the error details, sets errorsFound and returns false. Every begin and
 * end scan callback returns the negation of that flag, so the first error turns their answers from
 * true to false. Callers run the validation with this handler and then read errorsFound(). Nothing
 * clears the flag, so one instance records one validation.
 */
package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFContents;
import com.adobe.internal.pdftoolkit.pdf.document.PDFResources;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFExtGState;
import com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces.PDFColorSpace;
import com.adobe.internal.pdftoolkit.pdf.graphics.font.PDFFont;
import com.adobe.internal.pdftoolkit.pdf.graphics.patterns.PDFPatternTiling;
import com.adobe.internal.pdftoolkit.pdf.graphics.xobject.PDFXObject;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.pdf.interactive.navigation.PDFBookmark;
import com.adobe.internal.pdftoolkit.pdf.interchange.prepress.PDFOutputIntent;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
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
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAValidationOptions;
import com.adobe.internal.pdftoolkit.services.pdfa2.EmbeddedFilePDFA1ValidationHandler;
import com.adobe.internal.pdftoolkit.xml.XMLElement;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.util.Collection;
import java.util.Map;

class EmbeddedFilePDFA1ValidationHandlerSample implements EmbeddedFilePDFA1ValidationHandler {
    /**
     * Set to true by each error callback and never reset. It holds the only result this handler
     * keeps.
     */
    private boolean errorsFound = false;

    /**
     * Returns whether any such errors were found
     */
    public boolean errorsFound() {
        // True once at least one error callback has fired during validation.
        return this.errorsFound;
    }

    /**
     * The flag is set before the return, so this and every other error callback always return
     * false.
     */
    public boolean annotationError(PDFAErrorSetAnnotation errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    /**
     * Before any error this returns true; after one, false. The annotation itself is not examined.
     */
    public boolean beginAnnotationScan(PDFAnnotation annot) {
        return !this.errorsFound;
    }

    public boolean beginAnnotationsScan() {
        return !this.errorsFound;
    }

    /**
     * The colour space name and object are ignored; the answer depends only on errorsFound.
     */
    public boolean beginColorSpaceScan(ASName name, PDFColorSpace colorSpace) {
        return !this.errorsFound;
    }

    /**
     * Contents and resources are not inspected; the answer follows the flag like every other scan
     * callback.
     */
    public boolean beginContentScan(PDFContents contents, PDFResources resources) {
        return !this.errorsFound;
    }

    public boolean beginDocMetadataScan() {
        return !this.errorsFound;
    }

    public boolean beginDocumentScan() {
        return !this.errorsFound;
    }

    public boolean beginFileStructureScan() {
        return !this.errorsFound;
    }

    public boolean beginFontScan(ASName name, PDFFont font) {
        return !this.errorsFound;
    }

    public boolean beginFormFieldScan(PDFField field) {
        return !this.errorsFound;
    }

    public boolean beginFormFieldTreeScan() {
        return !this.errorsFound;
    }

    public boolean beginOutputIntentScan() {
        return !this.errorsFound;
    }

    /**
     * Neither the page nor its index is used.
     */
    public boolean beginPageScan(PDFPage page, int index) {
        return !this.errorsFound;
    }

    public boolean beginPageTreeScan() {
        return !this.errorsFound;
    }

    public boolean beginPatternScan(ASName name, PDFPatternTiling pattern) {
        return !this.errorsFound;
    }

    public boolean beginXObjectScan(ASName name, PDFXObject xObject) {
        return !this.errorsFound;
    }

    /**
     * The bookmark and its error set are discarded; only the fact that an error occurred is kept.
     */
    public boolean bookmarkError(PDFBookmark bookmark, PDFAErrorSetBookmark errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean catalogError(PDFAErrorSetCatalog errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean colorSpaceError(PDFAErrorSetColorSpace errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    /**
     * The operator name is ignored; any content error counts the same as a structural one.
     */
    public boolean contentError(ASName operatorName, PDFAErrorSetContent errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean docMetadataError(PDFAErrorSetMetadata errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean endAnnotationScan() {
        return !this.errorsFound;
    }

    public boolean endAnnotationsScan() {
        return !this.errorsFound;
    }

    public boolean endColorSpaceScan() {
        return !this.errorsFound;
    }

    public boolean endContentScan() {
        return !this.errorsFound;
    }

    public boolean endDocMetadataScan() {
        return !this.errorsFound;
    }

    /**
     * Unlike the other callbacks, this one answers from its parameter, which shadows the field. It
     * returns true when the argument is false even if this handler has recorded errors, and it
     * leaves the field unchanged.
     */
    public boolean endDocumentScan(boolean errorsFound) {
        return !errorsFound;
    }

    /**
     * The save types passed at the end of the file-structure scan are ignored.
     */
    public boolean endFileStructureScan(PDFASaveTypes saveTypes) {
        return !this.errorsFound;
    }

    public boolean endFontScan() {
        return !this.errorsFound;
    }

    public boolean endFormFieldScan() {
        return !this.errorsFound;
    }

    public boolean endFormFieldTreeScan() {
        return !this.errorsFound;
    }

    public boolean endOutputIntentScan() {
        return !this.errorsFound;
    }

    public boolean endPageScan() {
        return !this.errorsFound;
    }

    public boolean endPageTreeScan() {
        return !this.errorsFound;
    }

    public boolean endPatternScan() {
        return !this.errorsFound;
    }

    public boolean endXObjectScan() {
        return !this.errorsFound;
    }

    /**
     * The graphics state object and its errors are dropped; recording the flag is the only effect.
     */
    public boolean extGStateError(PDFExtGState extGState, PDFAErrorSetExtGState errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean fileStructureError(PDFAErrorSetFileStructure errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean fontError(PDFAErrorSetFont errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean formFieldError(PDFAErrorSetField errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    /**
     * The offending output intent is ignored; any output intent problem marks the file as failing.
     */
    public boolean outputIntentsError(PDFOutputIntent intent, PDFAErrorSetOutputIntent errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean pageError(PDFAErrorSetPage errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean patternError(PDFAErrorSetPattern errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    public boolean xObjectError(PDFAErrorSetXObject errors) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    @Override
    public boolean invalidNamespaceUsage(Collection<PDFAInvalidNamespaceUsage> invalidUsage) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    @Override
    public boolean invalidTypeUsage(Map<XMLElement, PropertyOptions> invalidTypes) {
        this.errorsFound = true;

        return !this.errorsFound;
    }

    @Override
    public PDFAValidationOptions getEmbeddedFilePDFA1ValidationOptions() {
        // Returns a new PDFAValidationOptions built with its no-argument constructor on each call,
        // with no settings changed.
        return new PDFAValidationOptions();
    }
}
