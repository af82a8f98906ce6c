package com.adobe.internal.pdftoolkit.services.redaction.impl;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.redaction.RedactionOptions;

/** Stand-in for the maker's PDF toolkit (not served by any registry): applies redaction marks by removing the content under them; not available. */
public class RedactionProcessor {
    public RedactionProcessor(PDFDocument document, RedactionOptions options) {
    }

    public void redactDocument() {
        throw new PDFUnsupportedFeatureException("Redaction is not available in this installation");
    }
}
