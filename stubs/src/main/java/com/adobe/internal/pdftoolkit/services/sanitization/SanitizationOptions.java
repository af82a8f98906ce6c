package com.adobe.internal.pdftoolkit.services.sanitization;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveOptions;

/** Stand-in for the maker's PDF toolkit (not served by any registry): sanitization options. */
public class SanitizationOptions {
    PDFSaveOptions saveOptions;

    public void setPDFFontSet(PDFFontSet fontSet) {
    }

    public void setSaveOptions(PDFSaveOptions saveOptions) {
        this.saveOptions = saveOptions;
    }
}
