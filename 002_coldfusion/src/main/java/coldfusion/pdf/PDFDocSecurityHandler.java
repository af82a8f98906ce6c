/*
 * Wraps the PDF toolkit's security calls for one document at a time. checkNDecrypt unlocks with a
 * password, isActionAllowed consults the document's Security permission provider, and encrypt
 * turns an encryption name and a permission list into a SecurityLock. Permission names are
 * translated into a PDFBox AccessPermission, and the lock carries its permission bytes.
 */
package coldfusion.pdf;

import coldfusion.document.DocumentInvalidEncryptionPermission;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityAuthorizationException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

/**
 * Opens password-protected documents, answers which operations their permissions allow, and
 * builds the lock that encrypts a document when it is saved.
 */
public class PDFDocSecurityHandler {

    /**
     * Opens the document with the password. A wrong password throws
     * PDFSecurityAuthorizationException unless absorbError is set, which leaves the document
     * locked.
     */
    public void checkNDecrypt(PDFDocument doc, String password, boolean absorbError) {
        if (!doc.unlock(password) && !absorbError)
            throw new PDFSecurityAuthorizationException("The password does not open the document");
    }

    public boolean isActionAllowed(PDFDocument doc, ObjectOperations operation) {
        // A fresh PermissionsManager is built for the document on each call, and the answer comes
        // from its provider registered under the name Security.
        return PermissionsManager.newInstance(doc).getPermissionProvider("Security").isPermitted(operation);
    }

    /**
     * Builds the lock for encryption RC4_40, RC4_128, RC4_128M, AES_128, AES_256R5 or AES_256R6
     * (RC4_128 when null). "none" removes the security and returns null. permissions is a comma
     * list of AllowPrinting, AllowDegradedPrinting, AllowModifyContents, AllowCopy,
     * AllowModifyAnnotations, AllowFillIn, AllowScreenReaders, AllowAssembly, AllowSecure, All or
     * None; null keeps the document's current permissions.
     */
    public SecurityLock encrypt(PDFDocument doc, String ownerPassword, String userPassword, String encryption,
            String permissions, boolean ignorePerm) {
        if ("none".equalsIgnoreCase(encryption)) {
            // Removal is only flagged on the document, and the caller gets null instead of a lock,
            // so callers must check for null before using the result.
            doc.getPDDocument().setAllSecurityToBeRemoved(true);
            return null;
        }
        // The defaults give 128-bit RC4, which is what null, RC4_128, RC4_128M and any unmatched
        // name end up with. RC4_40 lowers the key to 40 bits, AES_128 keeps 128 bits with AES, and
        // any name starting with AES_256, in any case, gives 256-bit AES.
        int keyLength = 128;
        boolean aes = false;
        if ("RC4_40".equalsIgnoreCase(encryption)) {
            keyLength = 40;
        } else if ("AES_128".equalsIgnoreCase(encryption)) {
            aes = true;
        } else if (encryption != null && encryption.toUpperCase().startsWith("AES_256")) {
            keyLength = 256;
            aes = true;
        }
        // With no list, the document's current access permission is reused, so re-encrypting keeps
        // the existing rights.
        AccessPermission access = permissions == null ? doc.getPDDocument().getCurrentAccessPermission() : toAccessPermission(permissions);
        return new SecurityLock(ownerPassword, userPassword, access.getPermissionBytes(), keyLength, aes);
    }

    private static AccessPermission toAccessPermission(String permissions) {
        // Starts with no rights, and each entry only adds rights, so any right not listed stays
        // off.
        AccessPermission access = new AccessPermission(0);
        for (String permission : permissions.split(",")) {
            String name = permission.trim();
            if ("All".equalsIgnoreCase(name)) {
                // All replaces the whole object with owner permissions and discards the entries
                // before it: "AllowCopy,All" gives owner rights, while entries after All still set
                // their bits on the new object.
                access = AccessPermission.getOwnerAccessPermission();
            } else if ("AllowPrinting".equalsIgnoreCase(name)) {
                access.setCanPrint(true);
                // AllowPrinting sets both printing bits, while AllowDegradedPrinting below sets
                // only the basic one.
                access.setCanPrintFaithful(true);
            } else if ("AllowDegradedPrinting".equalsIgnoreCase(name)) {
                access.setCanPrint(true);
            } else if ("AllowModifyContents".equalsIgnoreCase(name)) {
                access.setCanModify(true);
            } else if ("AllowCopy".equalsIgnoreCase(name)) {
                access.setCanExtractContent(true);
            } else if ("AllowModifyAnnotations".equalsIgnoreCase(name)) {
                access.setCanModifyAnnotations(true);
            } else if ("AllowFillIn".equalsIgnoreCase(name)) {
                access.setCanFillInForm(true);
            } else if ("AllowScreenReaders".equalsIgnoreCase(name)) {
                access.setCanExtractForAccessibility(true);
            } else if ("AllowAssembly".equalsIgnoreCase(name)) {
                access.setCanAssembleDocument(true);
            } else if (!"AllowSecure".equalsIgnoreCase(name) && !"None".equalsIgnoreCase(name)) {
                throw new DocumentInvalidEncryptionPermission(name);
            }
        }
        return access;
    }
}
