package com.adobe.internal.pdftoolkit.services.pdfa2;

/** Stand-in for an interface of the maker's PDF toolkit (not served by any registry). */
public interface EmbeddedFilePDFA2ValidationHandler {
}
