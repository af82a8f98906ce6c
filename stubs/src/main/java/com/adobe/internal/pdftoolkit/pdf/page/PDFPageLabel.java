package com.adobe.internal.pdftoolkit.pdf.page;

import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the label of a page range. */
public class PDFPageLabel {
    private final PDPageLabelRange range;

    PDFPageLabel(PDPageLabelRange range) {
        this.range = range;
    }

    public int getStartingNumber() {
        return range.getStart();
    }

    public PDFPageLabelStyle getPageLabelStyle() {
        return PDFPageLabelStyle.of(range.getStyle());
    }

    public String getPrefix() {
        return range.getPrefix();
    }
}
