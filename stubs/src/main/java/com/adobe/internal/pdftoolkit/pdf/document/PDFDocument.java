package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.cos.CosDocument;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.interactive.PDFViewerPreferences;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a PDF document, handed to Apache PDFBox. A document that needs a password stays locked until unlock(password). */
public class PDFDocument {
    /** The kinds of form a document carries. */
    public enum PDFDocumentType {
        Acroform, StaticXFA, DynamicXFA, NotAForm;

        public boolean isXFA() {
            return this == StaticXFA || this == DynamicXFA;
        }
    }

    private PDDocument document;
    private byte[] lockedBytes;
    private String originalVersion;
    private PDFVersion saveVersion;
    private CosDocument cosDocument;
    private String openPassword;
    private byte[] sourceBytes;

    private PDFDocument(PDDocument document) {
        setDocument(document);
    }

    private void setDocument(PDDocument document) {
        this.document = document;
        originalVersion = document == null ? null : String.valueOf(document.getVersion());
        cosDocument = document == null ? null : new CosDocument(document.getDocument());
    }

    /**
     * The open options are not read in this stub, unlike the toolkit, which opens the document as
     * they direct.
     */
    public static PDFDocument newInstance(ByteReader reader, PDFOpenOptions options) {
        try {
            byte[] bytes = reader.readAll();
            try {
                PDFDocument opened = new PDFDocument(Loader.loadPDF(bytes));
                if (opened.document.isEncrypted())
                    opened.sourceBytes = bytes;
                return opened;
            } catch (InvalidPasswordException e) {
                PDFDocument locked = new PDFDocument(null);
                locked.lockedBytes = bytes;
                return locked;
            }
        } catch (IOException e) {
            throw new PDFInvalidDocumentException(e.getMessage(), e);
        }
    }

    /**
     * The open options are ignored in this stub; a blank PDFBox document is made whatever they ask
     * for.
     */
    public static PDFDocument newInstance(PDFOpenOptions options) {
        PDDocument document = new PDDocument();
        return new PDFDocument(document);
    }

    /** Wraps a PDFBox document that a stand-in service made. */
    public static PDFDocument newInstance(PDDocument document) {
        return new PDFDocument(document);
    }

    /**
     * Opens a document that needs a password; true when the password opens it (or it needs
     * none). An encrypted document that opened without one is opened again with the password,
     * so an owner password gets the owner's permissions.
     */
    public boolean unlock(String password) {
        if (lockedBytes == null) {
            if (sourceBytes != null && password != null && !password.isEmpty()
                    && !document.getCurrentAccessPermission().isOwnerPermission()) {
                try {
                    PDDocument reopened = Loader.loadPDF(sourceBytes, password);
                    document.close();
                    setDocument(reopened);
                    openPassword = password;
                } catch (IOException e) {
                    // not this document's password: it stays open as it was
                }
            }
            return true;
        }
        try {
            setDocument(Loader.loadPDF(lockedBytes, password == null ? "" : password));
            sourceBytes = lockedBytes;
            lockedBytes = null;
            openPassword = password;
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFInvalidDocumentException(e.getMessage(), e);
        }
    }

    /** The password an encrypted document was opened with. */
    public String getOpenPassword() {
        return openPassword;
    }

    /** The PDFBox document that does the work. */
    public PDDocument getPDDocument() {
        if (document == null)
            throw new PDFSecurityException("The document is encrypted and no valid password was given");
        return document;
    }

    public CosDocument getCosDocument() {
        return lockedBytes != null ? new CosDocument(null) : cosDocument;
    }

    public boolean isEncrypted() {
        return lockedBytes != null || document.isEncrypted();
    }

    public PDFEncryptionType getEncryptionType() {
        if (!isEncrypted())
            return PDFEncryptionType.None;
        String filter = document == null ? "Standard" : document.getEncryption().getFilter();
        if ("Standard".equals(filter))
            return PDFEncryptionType.Password;
        return "Adobe.PubSec".equals(filter) ? PDFEncryptionType.PKI : PDFEncryptionType.Other;
    }

    public PDFDocumentInfo getDocumentInfo() {
        return getPDDocument().getDocument().getTrailer().getCOSDictionary(COSName.INFO) == null ? null
                : new PDFDocumentInfo(this);
    }

    public void setDocumentInfo(PDFDocumentInfo info) {
        getPDDocument().setDocumentInformation(info == null ? new PDDocumentInformation() : info.getPDDocumentInformation());
        if (info == null)
            document.getDocument().getTrailer().removeItem(COSName.INFO);
    }

    public PDFInteractiveForm getInteractiveForm() {
        PDAcroForm form = getPDDocument().getDocumentCatalog().getAcroForm();
        return form == null ? null : new PDFInteractiveForm(this, form);
    }

    public PDFVersion getOriginalVersion() {
        return originalVersion == null ? null : PDFVersion.getSupportedInstance(originalVersion);
    }

    public void setToSaveVersion(PDFVersion version) {
        saveVersion = version;
    }

    public PDFViewerPreferences getViewerPreferences() {
        PDViewerPreferences prefs = getPDDocument().getDocumentCatalog().getViewerPreferences();
        return prefs == null ? null : new PDFViewerPreferences(prefs, document.getDocumentCatalog().getPageMode());
    }

    public PDFCatalog requireCatalog() {
        return new PDFCatalog(this);
    }

    public PDFPageTree requirePages() {
        return new PDFPageTree(this);
    }

    /** Saves with the options (the caller closes the writer): a security lock encrypts, a linear or incremental save is a full save here. */
    public void save(ByteWriter writer, PDFSaveOptions options) {
        PDDocument doc = getPDDocument();
        try {
            if (saveVersion != null)
                doc.setVersion(saveVersion.getValue());
            if (options != null && options.getSecurityLock() != null)
                options.getSecurityLock().applyTo(doc);
            doc.save(writer.getOutputStream());
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            if (document != null)
                document.close();
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
        cosDocument = null;
        lockedBytes = null;
        sourceBytes = null;
    }
}
