package com.adobe.internal.pdftoolkit.services.ap;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.ap.spi.TextFormatter;

/** Stand-in for the maker's PDF toolkit (not served by any registry): formats text in appearances. */
public class TextFormatterImpl implements TextFormatter {
    public TextFormatterImpl(PDFDocument document) {
    }
}
