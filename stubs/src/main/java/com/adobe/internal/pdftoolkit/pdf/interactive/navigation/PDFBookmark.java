package com.adobe.internal.pdftoolkit.pdf.interactive.navigation;

import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a bookmark (outline item). */
public class PDFBookmark extends PDFObject {
    private final String title;

    public PDFBookmark(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
