package com.adobe.internal.pdftoolkit.services.redaction;

/** Stand-in for the maker's PDF toolkit (not served by any registry): redaction options. */
public class RedactionOptions {
    public RedactionOptions(Object options) {
    }
}
