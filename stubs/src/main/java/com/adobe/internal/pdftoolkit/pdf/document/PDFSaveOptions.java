package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;

/** Stand-in for the maker's PDF toolkit (not served by any registry): how a document is saved. */
public class PDFSaveOptions {
    private SecurityLock securityLock;
    private boolean forceCompress;

    protected PDFSaveOptions(SecurityLock securityLock) {
        this.securityLock = securityLock;
    }

    public SecurityLock getSecurityLock() {
        return securityLock;
    }

    public void setForceCompress(boolean forceCompress) {
        this.forceCompress = forceCompress;
    }
}
