package com.adobe.internal.pdftoolkit.pdf.document;

import org.apache.pdfbox.pdmodel.common.PDStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a page's content stream. */
public class PDFContents extends PDFObject {
    private final PDStream stream;

    public PDFContents(PDStream stream) {
        this.stream = stream;
    }

    public PDStream getPDStream() {
        return stream;
    }
}
