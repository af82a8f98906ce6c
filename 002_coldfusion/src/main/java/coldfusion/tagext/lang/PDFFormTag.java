/*
 * Handles cfpdfform in two tag phases. The setters check and normalize attributes as they arrive,
 * and doStartTag opens the source PDF and builds the data object that matches its form type. The
 * body's cfpdfsubform tags then work on that object through getPdfDataObject. Last, doEndTag runs
 * read or populate, then hands the document to an enclosing DocumentTag or closes it. The open
 * PDFDocument is the state the phases share: doEndTag's finally block closes it, or release does
 * if the tag stopped earlier.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DocumentFileExistsException;
import coldfusion.pdf.PDFDocUtil;
import coldfusion.pdf.PDFFileNotFoundException;
import coldfusion.pdf.PDFForm;
import coldfusion.pdf.PDFFormException;
import coldfusion.pdf.PDFXMLDataObject;
import coldfusion.pdf.XFADataXMLGenerator;
import coldfusion.pdf.XFAXMLtoCFStruct;
import coldfusion.pdf.XFDFDataXMLGenerator;
import coldfusion.pdf.XFDFXMLtoCFStruct;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.services.xfdf.XFDFService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;

/**
 * The cfpdfform tag. action="read" gives the fields of the form of source as a struct (result)
 * and as its data XML (xmldata); action="populate" fills the form of source with the values of
 * datafile (XFDF for an Acrobat form, the data XML for an XFA form) and saves it to destination.
 * Its cfpdfsubform tags push and pop subforms on the form's data object. Inside cfdocument the
 * form (destination optional) goes into the document's PDF at its place.
 */
public class PDFFormTag extends GenericTag {
    /**
     * One permission object for all instances, returned by getPermission for cfpdfform.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfpdfform");

    private String action;
    private String source;
    private String destination;
    private String dataFile;
    private String result;
    private String xmlData;
    private boolean overwrite;
    private boolean overwriteData;

    private PDFDocument pdfDocument;
    /**
     * PDFForm.ACROFORM or the XFA type, as found in doStartTag; it chooses both the data object
     * and the branch taken in read and populate.
     */
    private int formType;
    /**
     * An XFDFDataXMLGenerator for an Acrobat form, else an XFADataXMLGenerator; read and populate
     * cast it back to the XFA class when formType isn't ACROFORM.
     */
    private PDFXMLDataObject pdfDataObject;
    /**
     * The enclosing cfdocument tag, or null; when set, populate needs no destination and the
     * filled form goes into that document.
     */
    private DocumentTag documentTag;

    protected java.security.Permission getPermission() {
        return tp;
    }

    public void setAction(String action) {
        // Normalizes before checking, so " Read " is accepted and stored as "read"; any other
        // value fails while the attribute is being set.
        action = action.trim().toLowerCase();
        if (!"read".equals(action) && !"populate".equals(action))
            throw new InvalidTagAttributeException("cfpdfform", "action", action);
        this.action = action;
    }

    public void setSource(String source) {
        // Resolves to a full path first, then requires an existing file, so a missing source fails
        // here rather than in doStartTag.
        this.source = filePath("source", source);
        if (!VFSFileFactory.getFileObject(this.source).isFile())
            throw new PDFFileNotFoundException("source", this.source, "CFPDFFORM");
    }

    public void setDestination(String destination) {
        // Only resolved here; whether an existing file may be replaced is checked in doStartTag,
        // once overwrite is known as well.
        this.destination = filePath("destination", destination);
    }

    public void setDatafile(String dataFile) {
        // Same rule as source: resolved, then required to exist as a file.
        this.dataFile = filePath("datafile", dataFile);
        if (!VFSFileFactory.getFileObject(this.dataFile).isFile())
            throw new PDFFileNotFoundException("datafile", this.dataFile, "CFPDFFORM");
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setXmldata(String xmlData) {
        this.xmlData = xmlData;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setOverwritedata(boolean overwriteData) {
        this.overwriteData = overwriteData;
    }

    /**
     * Shared by the path attributes: a null or blank value is reported as an empty attribute under
     * the attribute's own name, and the trimmed path is resolved against the page.
     */
    private String filePath(String attribute, String path) {
        if (path == null || "".equals(path.trim()))
            throw new EmptyAttributeException(attribute);
        return coldfusion.util.Utils.getFileFullPath(path.trim(), pageContext, true);
    }

    /** The data of the form that the cfpdfsubform tags of the body add to. */
    public PDFXMLDataObject getPdfDataObject() {
        return pdfDataObject;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // action and source are checked here because a setter runs only for an attribute the tag
        // gives.
        if (action == null)
            throw new EmptyAttributeException("action");
        if (source == null)
            throw new EmptyAttributeException("source");
        // Finds the nearest enclosing DocumentTag; its presence changes what populate needs and
        // where the result goes.
        documentTag = (DocumentTag) javax.servlet.jsp.tagext.TagSupport.findAncestorWithClass(this, DocumentTag.class);
        // A populate outside cfdocument must write a file, so destination is required and an
        // existing file is refused unless overwrite is set; read skips these checks.
        if ("populate".equals(action) && documentTag == null) {
            if (destination == null)
                throw new EmptyAttributeException("destination");
            if (!overwrite && VFSFileFactory.getFileObject(destination).exists())
                throw new DocumentFileExistsException(destination);
        }
        // The source is opened before the body runs, because the cfpdfsubform tags in the body
        // need the data object built from it.
        pdfDocument = PDFDocument.newInstance(PDFDocUtil.getInputStreamByteReader(source), PDFOpenOptions.newInstance());
        formType = PDFForm.determineFormType(pdfDocument);
        // A PDF without a form can be neither read nor filled, so it is closed and the tag fails.
        if (formType == PDFForm.NO_FORM) {
            pdfDocument.close();
            throw new PDFFormException("The document " + source + " has no form.");
        }
        // The data object is chosen once per tag: XFDF XML for an Acrobat form, the XFA data XML
        // otherwise.
        pdfDataObject = formType == PDFForm.ACROFORM ? (PDFXMLDataObject) new XFDFDataXMLGenerator(pdfDocument)
                : new XFADataXMLGenerator(pdfDocument);
        // EVAL_BODY_INCLUDE runs the body, so nested cfpdfsubform tags can add to pdfDataObject
        // before doEndTag uses it.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        try {
            // setAction lets only read and populate through, so anything but read here is
            // populate.
            if ("read".equals(action))
                read();
            else
                populate();
            // Clearing the field after the hand-over keeps the finally block below from closing a
            // document that now belongs to cfdocument.
            if (documentTag != null) {
                documentTag.addPdfForm(pdfDocument);
                pdfDocument = null; // closed by the document when merged
            }
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new PDFFormException(e);
        } finally {
            // The field is cleared before close, so release won't close the same document again,
            // even when close throws.
            if (pdfDocument != null) {
                PDFDocument doc = pdfDocument;
                pdfDocument = null;
                doc.close();
            }
        }
        // Reached only when no exception escaped, so a failed action skips onTagEnd.
        onTagEnd();
        return EVAL_PAGE;
    }

    private void read() throws Exception {
        String xml;
        Map fields;
        // An Acrobat form exports its field values as XFDF into memory, decoded as UTF-8 and then
        // parsed into a struct.
        if (formType == PDFForm.ACROFORM) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XFDFService.exportFormData(pdfDocument, out);
            xml = out.toString("UTF-8");
            fields = XFDFXMLtoCFStruct.parseXMLtoCF(xml);
        } else {
            // An XFA form takes its data XML from the generator built in doStartTag.
            xml = ((XFADataXMLGenerator) pdfDataObject).getOldDataXML();
            fields = XFAXMLtoCFStruct.parseXMLtoCF(xml);
        }
        // Each output is stored only when its variable name was given; with neither, read leaves
        // nothing in the page.
        if (result != null)
            pageContext.setAttribute(result, fields);
        if (xmlData != null)
            pageContext.setAttribute(xmlData, xml);
    }

    private void populate() throws Exception {
        // datafile is optional; without it, only what the body added to the data object is
        // applied.
        if (dataFile != null) {
            // The file is read as UTF-8 and parsed with the parser for the form's type, XFDF for
            // Acrobat and XFA data XML otherwise, then merged into the generator's list of field
            // values.
            String xml = new String(Files.readAllBytes(VFSFileFactory.getFileObject(dataFile).toPath()), StandardCharsets.UTF_8);
            Map data = formType == PDFForm.ACROFORM ? XFDFXMLtoCFStruct.parseXMLtoCF(xml) : XFAXMLtoCFStruct.parseXMLtoCF(xml);
            pdfDataObject.buildFormParamsListFromDataFileStruct(data, new Vector());
        }
        if (formType == PDFForm.ACROFORM) {
            // The collected values are turned into XFDF XML, with overwriteData passed on, and
            // imported into the document.
            pdfDataObject.createFormXMLData(overwriteData);
            XFDFService.importFormData(pdfDocument, new ByteArrayInputStream(pdfDataObject.getXML()));
        } else {
            ((XFADataXMLGenerator) pdfDataObject).storeInFormParamsMap();
            ((XFADataXMLGenerator) pdfDataObject).setAllPDFFieldAppearance();
        }
        // A null destination is allowed only inside cfdocument, since doStartTag demands one
        // otherwise; then nothing is written here and doEndTag passes the filled document on.
        if (destination == null)
            return;
        // The writer is closed in finally, so the destination file is let go even when saving
        // fails.
        ByteWriter writer = PDFDocUtil.getRAFByteWriter(destination);
        try {
            PDFForm.savePDF(pdfDocument, writer);
        } finally {
            writer.close();
        }
    }

    public void release() {
        action = null;
        source = null;
        destination = null;
        dataFile = null;
        result = null;
        xmlData = null;
        overwrite = false;
        overwriteData = false;
        // Closes a document still held, for example after a failure in doStartTag, before the
        // fields are reset for reuse; an error from close is ignored.
        if (pdfDocument != null) {
            try {
                pdfDocument.close();
            } catch (Exception e) {
                // the document is given up in any case
            }
        }
        pdfDocument = null;
        pdfDataObject = null;
        documentTag = null;
        super.release();
    }

    /** An attribute of cfpdfform or of its cfpdfsubform tags is missing or empty. */
    public class EmptyAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * Name of the attribute that was null or blank.
         */
        public String attrName;
        public String tagname = "CFPDFFORM";

        public EmptyAttributeException(String attrName) {
            this.attrName = attrName;
        }
    }
}
