package com.adobe.internal.pdftoolkit.services.textextraction;

/** Stand-in for the maker's PDF toolkit (not served by any registry): text extraction options. */
public class TextExtractionOptions {
    boolean honourSpaces, useStructure;

    public static TextExtractionOptions newInstance() {
        return new TextExtractionOptions();
    }

    public void setHonourSpaces(boolean honourSpaces) {
        this.honourSpaces = honourSpaces;
    }

    public void setUseStructure(boolean useStructure) {
        this.useStructure = useStructure;
    }
}
