package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

/** Stand-in for the maker's PDF toolkit (not served by any registry): options for an incremental save (a full save here). */
public class PDFSaveIncrementalOptions extends PDFSaveOptions {
    private PDFSaveIncrementalOptions(SecurityLock securityLock) {
        super(securityLock);
    }

    public static PDFSaveIncrementalOptions newInstance() {
        return new PDFSaveIncrementalOptions(null);
    }
}
