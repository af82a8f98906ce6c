package com.adobe.internal.pdftoolkit.services.permissions;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the permissions of an opened document. */
public class PermissionsManager {
    private final PDFDocument document;

    private PermissionsManager(PDFDocument document) {
        this.document = document;
    }

    public static PermissionsManager newInstance(PDFDocument document) {
        return new PermissionsManager(document);
    }

    /** The bits the document was opened with: all of them when it is not encrypted or was opened with the owner password. */
    public PermissionProvider getPermissionProvider(String name) {
        AccessPermission current = document.getPDDocument().getCurrentAccessPermission();
        return new PermissionProvider(current.getPermissionBytes(), current.isOwnerPermission());
    }
}
