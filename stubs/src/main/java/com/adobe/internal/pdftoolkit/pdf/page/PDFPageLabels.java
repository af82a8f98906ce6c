package com.adobe.internal.pdftoolkit.pdf.page;

import com.adobe.internal.pdftoolkit.pdf.document.PDFTree;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the page labels, as entries from the first page index of each range to its label. */
public class PDFPageLabels {
    private final PDPageLabels labels;
    private final int pages;

    public PDFPageLabels(PDPageLabels labels, int pages) {
        this.labels = labels;
        this.pages = pages;
    }

    public Iterator<PDFTree.Entry> iterator() {
        List<PDFTree.Entry> entries = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            PDPageLabelRange range = labels.getPageLabelRange(i);
            if (range != null)
                entries.add(new PDFTree.Entry(i, new PDFPageLabel(range)));
        }
        return entries.iterator();
    }
}
