package com.adobe.internal.pdftoolkit.services.digsig;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;

/** Stand-in for the maker's PDF toolkit (not served by any registry): makes signature fields (not available). */
public class SignatureFieldFactory {
    /**
     * Both overloads throw here; the toolkit's factory creates a signature field.
     */
    public static SignatureFieldInterface createSignatureField(PDFPage page, PDFRectangle rect, PDFInteractiveForm form) {
        throw new PDFUnsupportedFeatureException("Signature field creation is not available in this installation");
    }

    public static SignatureFieldInterface createSignatureField(PDFPage page, PDFRectangle rect, String name) {
        throw new PDFUnsupportedFeatureException("Signature field creation is not available in this installation");
    }
}
