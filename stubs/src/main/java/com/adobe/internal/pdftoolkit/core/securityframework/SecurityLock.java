package com.adobe.internal.pdftoolkit.core.securityframework;

import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/** Stand-in for the maker's PDF toolkit (not served by any registry): password encryption to apply when a document is saved. */
public class SecurityLock {
    private final String ownerPassword;
    private final String userPassword;
    private final int permissionBits;
    private final int keyLength;
    private final boolean aes;

    public SecurityLock(String ownerPassword, String userPassword, int permissionBits, int keyLength) {
        this(ownerPassword, userPassword, permissionBits, keyLength, keyLength > 128);
    }

    public SecurityLock(String ownerPassword, String userPassword, int permissionBits, int keyLength, boolean aes) {
        this.ownerPassword = ownerPassword;
        this.userPassword = userPassword;
        this.permissionBits = permissionBits;
        this.keyLength = keyLength;
        this.aes = aes;
    }

    /** Encrypts the document with PDFBox's standard security handler when it is saved. */
    public void applyTo(PDDocument document) throws IOException {
        StandardProtectionPolicy policy = new StandardProtectionPolicy(ownerPassword == null ? "" : ownerPassword,
                userPassword == null ? "" : userPassword, new AccessPermission(permissionBits));
        policy.setEncryptionKeyLength(keyLength);
        policy.setPreferAES(aes);
        document.protect(policy);
    }
}
