package com.adobe.internal.pdftoolkit.services.digsig;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a signature form field. */
public interface SignatureFieldInterface {
    String getQualifiedName();

    boolean isSigned();

    boolean isSigningPermitted();

    boolean isCertifyingPermitted();

    boolean isVisible();
}
