package com.adobe.internal.pdftoolkit.services.xobjhandler;

/** Stand-in for the maker's PDF toolkit (not served by any registry): what applied content is. */
public enum XObjectContentType {
    Background, Footer, Header, Watermark
}
