/*
 * Keeps a parsed PDF document together with the password used to open it and the operation object
 * that services it. When built from a source that is not a document, it stores that source as a
 * file path string and leaves the document null. Metadata reads and deep copies both go through
 * the stored operation. Equality and hash code follow the wrapped document when one is present.
 */
package coldfusion.pdf;

import coldfusion.util.CFDumpable;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.util.Map;

/**
 * Wrapper class around PDFDocument.
 * <p>
 * This is a convenience class around the PDFDocument object that allows us to store the password and the PDFDocOperation.
 * </p>
 *
 */
public class PDFDocWrapper implements CFDumpable {

    private PDFDocument mDoc;
    private String mPassword;
    /**
     * Carries only a message string in the public field cause, with no wrapped exception.
     */
    static public class PDFInvalidSourceException extends PDFDocException{
        public String cause;
        public PDFInvalidSourceException(String root){
            cause=root;
        }
    }
    private PDFDocOperation pdfOperation;
    private Map argsPortfolio = null;
    private String calledSource = null;
    private String filePath = null;

    public PDFDocWrapper(PDFDocument doc, String password, PDFDocOperation operation) {
        mDoc = doc;
        mPassword = password;
        pdfOperation = operation;
    }

    /**
     * Any doc that is not a PDFDocument is cast to String, so an object of any other type throws
     * ClassCastException here.
     */
    public PDFDocWrapper(Object doc, String password, PDFDocOperation operation, Map args, String calledStr) {
        if (doc instanceof PDFDocument) {
            mDoc = (PDFDocument) doc;
        } else {
            filePath = (String) doc;
        }
        mPassword = password;
        pdfOperation = operation;
        argsPortfolio = args;
        calledSource = calledStr;
    }

    public String getFilePath() {
        return filePath;
    }

    public Map getArgsPortfolio() {
        return argsPortfolio;
    }

    public String getCalledSource() {
        return calledSource;
    }

    public PDFDocument getDoc() {
        return mDoc;
    }

    public void setDoc(PDFDocument mDoc) {
        this.mDoc = mDoc;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getLabel() {
        return "PDFDocument";
    }

    /**
     * Delegates to the operation with the current document, which is null for a wrapper built from
     * a file path.
     */
    public Object getMetadata() {
        return pdfOperation.getInfo(mDoc, mPassword, true);
    }

    public static PDFDocWrapper deepCopy(PDFDocWrapper source, String passwd) {
        if (passwd == null) {
            passwd = source.getPassword();
        }
        try {
            // Reads the source bytes once and parses them twice, so the copy and the source each
            // get their own PDFDocument. The source's document is replaced and reopened with its
            // own password.
            byte[] newByte = (byte[]) source.pdfOperation.getSourceAsByte(source, passwd);
            PDFDocument newDoc = source.pdfOperation.getPdfDocHandler().readInternal(passwd, newByte, false, false);
            PDFDocWrapper newDocWrap = new PDFDocWrapper(newDoc, passwd, source.pdfOperation);
            source.setDoc(source.pdfOperation.getPdfDocHandler().readInternal(source.getPassword(), newByte, false, false));
            return newDocWrap;
        } catch (Exception ex) {
            throw new PDFInvalidSourceException(ex.getLocalizedMessage());
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PDFDocWrapper))
            return false;

        PDFDocument objPDFDoc = ((PDFDocWrapper) obj).getDoc();

        // Wrappers without a document are never equal, even to themselves.
        if (objPDFDoc == null || mDoc == null)
            return false;

        return (this == obj) || objPDFDoc.equals(mDoc);
    }


    public int hashCode() {
        if (mDoc != null)
            return mDoc.hashCode();
        return super.hashCode();
    }
}
