package com.adobe.internal.pdfm.pagelabeler;

import com.adobe.internal.pdftoolkit.pdf.page.PDFPageLabelStyle;

/** Stand-in for the maker's PDF manipulation library (not served by any registry): a label's starting number, style and prefix. */
public class PageLabelInfo {
    private final int pageLabelNumber;
    private final PDFPageLabelStyle style;
    private final String prefix;

    public PageLabelInfo(int pageLabelNumber, PDFPageLabelStyle style, String prefix) {
        this.pageLabelNumber = pageLabelNumber;
        this.style = style;
        this.prefix = prefix;
    }

    public int getPageLabelNumber() {
        return pageLabelNumber;
    }

    public PDFPageLabelStyle getStyle() {
        return style;
    }

    public String getPrefix() {
        return prefix;
    }
}
