package com.adobe.internal.pdftoolkit.services.xfa;

/** Stand-in for the maker's PDF toolkit (not served by any registry): XFA processing options. */
public class XFAProcessingOptions {
    public XFAProcessingOptions(boolean a, boolean b) {
    }
}
