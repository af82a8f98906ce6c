package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import java.util.List;

/** Stand-in for the maker's PDF toolkit (not served by any registry). PDFBox opens every document the same way, so the options only keep what is set. */
public class PDFOpenOptions {
    private List customFilters;
    private PDFFontSet fontSet;

    private PDFOpenOptions() {
    }

    public static PDFOpenOptions newInstance() {
        return new PDFOpenOptions();
    }

    public void registerCustomFilters(List filters) {
        customFilters = filters;
    }

    public void setFontSet(PDFFontSet fontSet) {
        this.fontSet = fontSet;
    }

    public PDFFontSet getFontSet() {
        return fontSet;
    }
}
