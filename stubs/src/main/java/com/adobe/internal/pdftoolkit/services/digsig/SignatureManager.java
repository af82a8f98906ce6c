/*
 * Each query rebuilds the signature field list from the AcroForm field tree of the wrapped PDFBox
 * document, so results follow later edits and nothing is cached. Removal and unsigning edit the
 * COS dictionaries in place and need fields that came from this class, since they cast to
 * SignatureField.
 */
package com.adobe.internal.pdftoolkit.services.digsig;

import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.credentials.Credentials;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider.SignatureServiceProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the signature fields of a document. Reading, unsigning and removing them is done with PDFBox; signing, certifying, flattening and validating are not available. */
public class SignatureManager {
    private final PDFDocument document;

    private SignatureManager(PDFDocument document) {
        this.document = document;
    }

    public static SignatureManager newInstance(PDFDocument document) {
        return new SignatureManager(document);
    }

    private List<SignatureFieldInterface> fields() {
        List<SignatureFieldInterface> fields = new ArrayList<>();
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form != null)
            for (PDField field : form.getFieldTree())
                if (field instanceof PDSignatureField)
                    fields.add(new SignatureField((PDSignatureField) field));
        return fields;
    }

    public Iterator<SignatureFieldInterface> getDocSignatureFieldIterator() {
        return fields().iterator();
    }

    public boolean hasSignatureFields() {
        return !fields().isEmpty();
    }

    public boolean hasSignedSignatureFields() {
        return fields().stream().anyMatch(SignatureFieldInterface::isSigned);
    }

    /** Usage rights are signed by the maker's servers; the Perms entry holds them. */
    public boolean hasUsageRights() {
        COSDictionary perms = document.getPDDocument().getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
        return perms != null && perms.containsKey(COSName.getPDFName("UR3"));
    }

    public void removeUsageRights() {
        COSDictionary perms = document.getPDDocument().getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
        if (perms != null)
            perms.removeItem(COSName.getPDFName("UR3"));
    }

    /**
     * Always null here, so no certification signature is ever reported, even for a certified
     * document.
     */
    public Object getCertificationSignature() {
        return null;
    }

    public SignatureFieldInterface getCertifiedSignatureField() {
        return null;
    }

    /** Removes every signature field with its widgets. */
    public void removeAllSignatureFields() {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            return;
        for (SignatureFieldInterface field : fields()) {
            PDSignatureField signature = ((SignatureField) field).getPDSignatureField();
            for (PDAnnotationWidget widget : signature.getWidgets()) {
                PDPage page = widget.getPage();
                if (page != null)
                    page.getCOSObject().getCOSArray(COSName.ANNOTS).removeObject(widget.getCOSObject());
            }
            // A top-level field is held in the form's Fields array, while a nested one is dropped
            // from its parent's Kids.
            if (signature.getParent() == null)
                form.getFields().removeIf(f -> f.getCOSObject() == signature.getCOSObject());
            else
                signature.getParent().getCOSObject().getCOSArray(COSName.KIDS).removeObject(signature.getCOSObject());
        }
        form.setFields(new ArrayList<>(form.getFields()));
    }

    public void sign(SignatureFieldInterface field, Credentials credentials, ByteWriter writer) {
        throw new PDFUnsupportedFeatureException("Digital signing is not available in this installation");
    }

    public void certify(SignatureFieldInterface field, Credentials credentials, ByteWriter writer) {
        throw new PDFUnsupportedFeatureException("Digital signing is not available in this installation");
    }

    /** Removes the field's signature value; the field stays. */
    public void unsignSignatureField(SignatureFieldInterface field) {
        ((SignatureField) field).getPDSignatureField().getCOSObject().removeItem(COSName.V);
    }

    public void unsignAllPDFSignatureFields() {
        for (SignatureFieldInterface field : fields())
            unsignSignatureField(field);
    }

    public void flattenSignatureField(SignatureFieldInterface field) {
        throw new PDFUnsupportedFeatureException("Digital signing is not available in this installation");
    }

    public static ValidationResult validate(SignatureFieldInterface field, SignatureOptions options, SignatureServiceProvider provider) {
        throw new PDFUnsupportedFeatureException("Digital signing is not available in this installation");
    }

    /** The outcome of a validation. */
    public static class ValidationResult {
        public boolean isValid() {
            return false;
        }
    }
}
