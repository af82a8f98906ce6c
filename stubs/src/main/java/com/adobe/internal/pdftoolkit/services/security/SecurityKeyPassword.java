package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.nio.charset.StandardCharsets;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the password an encrypted document was opened with, as owner or user password. */
public class SecurityKeyPassword {
    private final PDFDocument document;

    private SecurityKeyPassword(PDFDocument document) {
        this.document = document;
    }

    public static SecurityKeyPassword newInstance(PDFDocument document) {
        return new SecurityKeyPassword(document);
    }

    /** Known only when the document was opened with its owner password. */
    public byte[] getOwnerPassword() {
        if (!document.getPDDocument().getCurrentAccessPermission().isOwnerPermission() || document.getOpenPassword() == null)
            throw new PDFSecurityException("The owner password is not known");
        return document.getOpenPassword().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Known only when the document was opened with its user password. */
    public byte[] getUserPassword() {
        if (document.getPDDocument().getCurrentAccessPermission().isOwnerPermission() || document.getOpenPassword() == null)
            throw new PDFSecurityException("The user password is not known");
        return document.getOpenPassword().getBytes(StandardCharsets.ISO_8859_1);
    }
}
