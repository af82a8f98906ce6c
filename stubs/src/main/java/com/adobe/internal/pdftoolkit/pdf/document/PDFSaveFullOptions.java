package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

/** Stand-in for the maker's PDF toolkit (not served by any registry): options for a full save. */
public class PDFSaveFullOptions extends PDFSaveOptions {
    private PDFSaveFullOptions(SecurityLock securityLock) {
        super(securityLock);
    }

    public static PDFSaveFullOptions newInstance() {
        return new PDFSaveFullOptions(null);
    }

    public static PDFSaveFullOptions newInstance(SecurityLock securityLock) {
        return new PDFSaveFullOptions(securityLock);
    }

    /**
     * Ignores the mode; the toolkit applies it when saving.
     */
    public void setObjectCompressionMode(int mode) {
    }
}
