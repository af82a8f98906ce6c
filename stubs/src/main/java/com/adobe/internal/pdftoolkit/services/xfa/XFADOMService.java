package com.adobe.internal.pdftoolkit.services.xfa;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the XFA form model; not available. */
public class XFADOMService {
    public static Object getXFADOM(PDFDocument document, XFAProcessingOptions options) {
        throw new PDFUnsupportedFeatureException("The XFA form model is not available in this installation");
    }
}
