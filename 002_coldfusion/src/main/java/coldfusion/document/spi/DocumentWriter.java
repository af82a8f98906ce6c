/*
 * Receives a document page by page: each page gets a Graphics2D sized in points with its margins,
 * optionally with external links turned on. Outline entries can be added at the top level, under a
 * parent, or at a position on the page, and flush and close end the output.
 */
package coldfusion.document.spi;

import coldfusion.document.DocumentMargin;

import java.awt.Graphics2D;
import java.io.IOException;

/**
 * Where printed pages go: a graphics for each page, the outline, and the end of the document.
 */
public interface DocumentWriter {
    Graphics2D createGraphics(float pageWidth, float pageHeight, DocumentMargin margin);

    Graphics2D createGraphics(float pageWidth, float pageHeight, DocumentMargin margin, boolean externalLinksOn);

    Bookmark addBookmark(String name);

    Bookmark addBookmark(String name, Bookmark parentBookmark);

    Bookmark addBookmark(String name, float left, float top);

    Bookmark addBookmark(String name, Bookmark parentBookmark, float left, float top);

    /** Restores the page state saved by createGraphics. */
    void saveState();

    void flush() throws IOException;

    void close() throws IOException;
}
