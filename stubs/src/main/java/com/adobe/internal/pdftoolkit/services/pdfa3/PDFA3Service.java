package com.adobe.internal.pdftoolkit.services.pdfa3;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConformanceLevel;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionOptions;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionHandler;

/** Stand-in for the maker's PDF toolkit (not served by any registry): PDF/A conversion; not available. */
public class PDFA3Service {
    public static void convert(PDFDocument document, PDFA2ConformanceLevel level, PDFA2ConversionOptions options, PDFA2ConversionHandler handler) {
        throw new PDFUnsupportedFeatureException("PDF/A conversion is not available in this installation");
    }

    public static Object validate(PDFDocument document, Object level, Object options, Object handler) {
        throw new PDFUnsupportedFeatureException("PDF/A validation is not available in this installation");
    }
}
