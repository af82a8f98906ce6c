package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

/** Stand-in for the maker's PDF toolkit (not served by any registry): options for a linearized save (a full save here). */
public class PDFSaveLinearOptions extends PDFSaveOptions {
    private PDFSaveLinearOptions(SecurityLock securityLock) {
        super(securityLock);
    }

    public static PDFSaveLinearOptions newInstance() {
        return new PDFSaveLinearOptions(null);
    }
}
