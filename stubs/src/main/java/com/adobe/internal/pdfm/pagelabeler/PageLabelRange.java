package com.adobe.internal.pdfm.pagelabeler;

/** Stand-in for the maker's PDF manipulation library (not served by any registry): a label over a range of pages (from 1). */
public class PageLabelRange {
    private final PageLabelInfo info;
    private final PageRange range;

    public PageLabelRange(PageLabelInfo info, int startPage, int endPage) {
        this.info = info;
        this.range = new PageRange(startPage, endPage);
    }

    public PageLabelInfo labelInfo() {
        return info;
    }

    public PageRange getPageRange() {
        return range;
    }

    /** First and last page. */
    public static class PageRange {
        private final int startPage, endPage;

        PageRange(int startPage, int endPage) {
            this.startPage = startPage;
            this.endPage = endPage;
        }

        public int getStartPage() {
            return startPage;
        }

        public int getEndPage() {
            return endPage;
        }
    }
}
