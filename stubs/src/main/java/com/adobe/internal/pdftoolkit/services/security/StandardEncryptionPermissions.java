package com.adobe.internal.pdftoolkit.services.security;

import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the standard security handler's permission bits (PDF user access permissions). */
public class StandardEncryptionPermissions {
    private final AccessPermission permission;

    private StandardEncryptionPermissions(AccessPermission permission) {
        this.permission = permission;
    }

    public static StandardEncryptionPermissions newInstanceAll() {
        return new StandardEncryptionPermissions(AccessPermission.getOwnerAccessPermission());
    }

    public static StandardEncryptionPermissions newInstance(int bits) {
        return new StandardEncryptionPermissions(new AccessPermission(bits));
    }

    public static StandardEncryptionPermissions newInstance(PermissionProvider provider) {
        return new StandardEncryptionPermissions(provider.isPermitted(com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations.DOC_SECURE)
                ? AccessPermission.getOwnerAccessPermission() : new AccessPermission(provider.getPermissionBits()));
    }

    public PermissionProvider getPermissionProvider() {
        return new PermissionProvider(permission.getPermissionBytes(), permission.isOwnerPermission());
    }

    public boolean mayPrintLow() {
        return permission.canPrint();
    }

    public boolean mayModify() {
        return permission.canModify();
    }

    public boolean mayAssemble() {
        return permission.canAssembleDocument();
    }

    public boolean mayCopy() {
        return permission.canExtractContent();
    }

    public boolean mayExtract() {
        return permission.canExtractForAccessibility();
    }

    public boolean mayAdd() {
        return permission.canModifyAnnotations();
    }

    public boolean mayFill() {
        return permission.canFillInForm();
    }

    /** Changing the security needs the owner password. */
    public boolean maySecure() {
        return permission.isOwnerPermission();
    }
}
