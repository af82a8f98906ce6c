package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.types.ASDate;

/** Stand-in for the maker's PDF toolkit (not served by any registry): size and dates of an embedded file. */
public class PDFEmbeddedFileInfo {
    final int size;
    final ASDate created, modified;

    private PDFEmbeddedFileInfo(int size, ASDate created, ASDate modified) {
        this.size = size;
        this.created = created;
        this.modified = modified;
    }

    public static PDFEmbeddedFileInfo newInstance(PDFDocument document, int size, ASDate created, ASDate modified) {
        return new PDFEmbeddedFileInfo(size, created, modified);
    }
}
