package com.adobe.internal.pdftoolkit.core.permissionprovider;

/** Stand-in for a constant set of the maker's PDF toolkit (not served by any registry). */
public enum ObjectOperations {
    DOC_EXPORT, DOC_MODIFY, DOC_OPEN, DOC_SECURE, PAGE_DELETE, PAGE_EXPORT, PAGE_MODIFY, SIGNATURE_CREATE, SIGNATURE_FILLIN
}
