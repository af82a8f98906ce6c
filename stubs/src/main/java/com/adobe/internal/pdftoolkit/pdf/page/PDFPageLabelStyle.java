package com.adobe.internal.pdftoolkit.pdf.page;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a page label numbering style. */
public enum PDFPageLabelStyle {
    Decimal, LowercaseLetter, LowercaseRoman, UppercaseLetter, UppercaseRoman, None;

    static PDFPageLabelStyle of(String style) {
        if (style == null)
            return None;
        switch (style) {
            case "D": return Decimal;
            case "r": return LowercaseRoman;
            case "R": return UppercaseRoman;
            case "a": return LowercaseLetter;
            case "A": return UppercaseLetter;
            default: return None;
        }
    }
}
