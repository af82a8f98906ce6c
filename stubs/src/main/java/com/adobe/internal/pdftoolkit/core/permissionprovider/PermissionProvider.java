package com.adobe.internal.pdftoolkit.core.permissionprovider;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the permission bits a document grants. */
public class PermissionProvider {
    private final int bits;
    private final boolean owner;

    public PermissionProvider(int bits) {
        this(bits, false);
    }

    /** owner: the document is not encrypted, or was opened with its owner password. */
    public PermissionProvider(int bits, boolean owner) {
        this.bits = bits;
        this.owner = owner;
    }

    public int getPermissionBits() {
        return bits;
    }

    /** Whether the bits allow the operation (bit values of the PDF standard security handler). */
    public boolean isPermitted(ObjectOperations operation) {
        if (owner)
            return true;
        switch (operation) {
            case DOC_OPEN: return true;
            case DOC_SECURE: return false;
            case PAGE_DELETE: case DOC_MODIFY: case PAGE_MODIFY: return (bits & (8 | 1024)) != 0;
            case DOC_EXPORT: case PAGE_EXPORT: return (bits & 16) != 0;
            case SIGNATURE_FILLIN: case SIGNATURE_CREATE: return (bits & (32 | 256)) != 0;
            default: return false;
        }
    }
}
