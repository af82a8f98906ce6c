package com.adobe.internal.pdftoolkit.services.readingorder;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.textextraction.TextExtractor;

/** Stand-in for the maker's PDF toolkit (not served by any registry): finds the words of a document in reading order (PDFBox's text stripper sorting by position). */
public class ReadingOrderTextExtractor extends TextExtractor {
    private ReadingOrderTextExtractor(PDFDocument document) {
        super(document, true);
    }

    public static ReadingOrderTextExtractor newInstance(PDFDocument document, PDFFontSet fontSet, boolean useStructure) {
        return new ReadingOrderTextExtractor(document);
    }
}
