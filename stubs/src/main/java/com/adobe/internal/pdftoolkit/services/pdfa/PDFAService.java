package com.adobe.internal.pdftoolkit.services.pdfa;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/** Stand-in for the maker's PDF toolkit (not served by any registry): PDF/A conversion; not available. */
public class PDFAService {
    public static void convert(PDFDocument document, PDFAConformanceLevel level, PDFAConversionOptions options, PDFAConversionHandler handler) {
        throw new PDFUnsupportedFeatureException("PDF/A conversion is not available in this installation");
    }
}
