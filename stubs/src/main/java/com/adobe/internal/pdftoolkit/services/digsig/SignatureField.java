package com.adobe.internal.pdftoolkit.services.digsig;

import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a signature field of a document, a PDFBox signature field. */
public class SignatureField implements SignatureFieldInterface {
    private final PDSignatureField field;

    public SignatureField(PDSignatureField field) {
        this.field = field;
    }

    public PDSignatureField getPDSignatureField() {
        return field;
    }

    public String getQualifiedName() {
        return field.getFullyQualifiedName();
    }

    public boolean isSigned() {
        return field.getSignature() != null;
    }

    public boolean isSigningPermitted() {
        return !isSigned();
    }

    public boolean isCertifyingPermitted() {
        return false;
    }

    public boolean isVisible() {
        return field.getWidgets().stream().anyMatch(w -> w.getRectangle() != null && w.getRectangle().getWidth() > 0);
    }
}
