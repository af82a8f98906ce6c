package com.adobe.internal.pdftoolkit.pdf.document;

/** Stand-in for the maker's PDF toolkit (not served by any registry): how a document is encrypted. */
public enum PDFEncryptionType {
    None, Password, PKI, Other
}
