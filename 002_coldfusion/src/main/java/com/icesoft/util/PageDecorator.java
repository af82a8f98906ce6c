/*
 * Holds two PageDecoration implementations that paint on each printed page around its content. One
 * draws a single line of header or footer text built from a content provider's HTML; the other
 * centres a watermark image. Each paint call receives the graphics, the page format, and the
 * page's index and count within the current run, and draws only over the page.
 */
package com.icesoft.util;

import coldfusion.document.CFDocument;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;

import ice.storm.StormBase;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.net.URL;

/**
 * What is drawn on every printed page of a document besides its content.
 */
public class PageDecorator {

    /**
     * A header (position 0, in the top margin) or footer (position 1, in the bottom margin): the
     * text of the provider's HTML for the page's numbers, which the page number handler is told
     * first.
     */
    public static class HeaderFooterDecoration implements PageDecoration {
        private final HeaderFooterContentProvider contentProvider;
        private final DocumentProperties docProps;
        private final int position;
        private PageNoCallbackHandler pageNoCallbackHandler;

        public HeaderFooterDecoration(StormBase storm, HeaderFooterContentProvider contentProvider, URL baseUrl,
                DocumentProperties docProps, int position) {
            this.contentProvider = contentProvider;
            this.docProps = docProps;
            this.position = position;
        }

        public void setPageNoCallbackHandler(PageNoCallbackHandler pageNoCallbackHandler) {
            this.pageNoCallbackHandler = pageNoCallbackHandler;
        }

        public void paint(Graphics2D g, StormPageFormat pageFormat, int pageIndex, int pageCount) {
            String html;
            try {
                // The document supplies the overall page number and total, while pageIndex and
                // pageCount count within this section. The handler learns all four before the
                // provider is asked for the HTML.
                CFDocument document = docProps.getDocument();
                int page = document.getPageNumber();
                int total = document.getTotalPageCount();
                if (pageNoCallbackHandler != null) {
                    pageNoCallbackHandler.setCurrentPageNumber(page);
                    pageNoCallbackHandler.setTotalPageCount(total);
                    pageNoCallbackHandler.setCurrentSectionPageNumber(pageIndex + 1);
                    pageNoCallbackHandler.setTotalSectionPageCount(pageCount);
                }
                html = contentProvider.getContent(page, total, pageIndex + 1, pageCount);
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            if (html == null)
                return;
            // Flattens the HTML to one line of plain text. For example, "<b>Page</b> 1&nbsp;of 3"
            // becomes " Page  1 of 3", then "Page 1 of 3" after collapsing spaces and trimming.
            String text = html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
            g.setFont(g.getFont().deriveFont(10f));
            g.setColor(Color.BLACK);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            FontMetrics fm = g.getFontMetrics();
            // A header uses the margin at index 1 and a footer the one at index 3; a footer's band
            // starts that margin above the page's bottom edge.
            double margin = position == 0 ? pageFormat.getMargin(1) : pageFormat.getMargin(3);
            double top = position == 0 ? 0 : pageFormat.getPageHeight() - margin;
            // Centres the text vertically in its band. With margin 72, ascent 10 and descent 3, a
            // header's baseline is (72 + 10 - 3) / 2 = 39.5, which puts the middle of the glyphs
            // at 36, half the band.
            double baseline = top + (margin + fm.getAscent() - fm.getDescent()) / 2;
            g.drawString(text, (float) pageFormat.getImageableX(), (float) baseline);
        }
    }

    /** An image in the middle of every page. */
    public static class WatermarkDecoration implements PageDecoration {
        private final Image image;

        public WatermarkDecoration(Image image) {
            this.image = image;
        }

        public void paint(Graphics2D g, StormPageFormat pageFormat, int pageIndex, int pageCount) {
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            // The cast applies to the difference before halving: a page 612 wide and an image 200
            // wide give 412 / 2 = 206, and an odd difference rounds down.
            g.drawImage(image, (int) (pageFormat.getPageWidth() - w) / 2, (int) (pageFormat.getPageHeight() - h) / 2, null);
        }
    }
}
