/*
 * Turns a page layout given in inches into point sizes and a page format, and lazily creates one
 * iText document and writer for the output stream. For landscape, width and height swap, and both
 * the iText page and the page format use the swapped values. All writers share one font mapper,
 * built once for the JVM from the machine's font folders.
 */
package coldfusion.document.pdf;

import coldfusion.document.CFDocument;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfWriter;

import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.io.File;
import java.io.OutputStream;

/**
 * A PDF document: the page layout (inches) in points, turned for landscape, written with iText
 * to the stream given.
 */
public class PdfDocumentProperties extends DocumentProperties {
    private final OutputStream out;
    /**
     * Made by the first getWriter call and reused after that.
     */
    private PdfDocumentWriter writer;

    public PdfDocumentProperties(DocumentPageLayout pageLayout, OutputStream out) {
        super(pageLayout);
        this.out = out;
    }

    protected void setupPageFormat() {
        pageFormat = newPageFormat(pageLayout.getMargin());
    }

    /** A page format of this document's page with the margins given (inches). */
    public StormPageFormat newPageFormat(DocumentMargin margin) {
        StormPageFormat format = new StormPageFormat();
        format.setPageSize(new PointUnit(getPageWidth()), new PointUnit(getPageHeight()));
        // Side indexes go 1 top, 2 left, 3 bottom, 4 right, as this code passes them; each value
        // is inches times 72, so a 1-inch margin is 72 points.
        format.setMargin(new PointUnit(margin.getTop() * 72), 1);
        format.setMargin(new PointUnit(margin.getLeft() * 72), 2);
        format.setMargin(new PointUnit(margin.getBottom() * 72), 3);
        format.setMargin(new PointUnit(margin.getRight() * 72), 4);
        return format;
    }

    private boolean isLandscape() {
        return DocumentPageLayout.LANDSCAPE.equalsIgnoreCase(pageLayout.getOrientation());
    }

    private float getPageWidth() {
        // Landscape takes the height: an 8.5 by 11 inch layout gives a width of 792 here and a
        // height of 612 from getPageHeight, while portrait gives 612 by 792.
        return (float) ((isLandscape() ? pageLayout.getPageheight() : pageLayout.getPagewidth()) * 72);
    }

    private float getPageHeight() {
        return (float) ((isLandscape() ? pageLayout.getPagewidth() : pageLayout.getPageheight()) * 72);
    }

    /**
     * Shared by all instances and built only once, under the class lock.
     */
    private static DefaultFontMapper fontMapper;

    /**
     * Maps the fonts pages are drawn with to the font files of the machine (embedded), so that the
     * text keeps the widths it was laid out with; other fonts become the PDF standard fonts.
     */
    private static synchronized DefaultFontMapper fontMapper() {
        if (fontMapper == null) {
            fontMapper = new DefaultFontMapper();
            // An unset WINDIR yields a path starting with null, which listFiles then reports as
            // missing.
            String[] dirs = { System.getProperty("java.home") + "/lib/fonts", "/usr/share/fonts", "/Library/Fonts",
                    System.getenv("WINDIR") + "/Fonts" };
            for (String dir : dirs)
                insertDirectories(new File(dir));
        }
        return fontMapper;
    }

    private static void insertDirectories(File dir) {
        File[] files = dir.listFiles();
        // Missing or unreadable folders give null and are skipped before anything is inserted.
        if (files == null)
            return;
        fontMapper.insertDirectory(dir.getPath());
        for (File f : files) {
            // Subfolders are walked here, so fonts nested below each root folder are inserted too.
            if (f.isDirectory())
                insertDirectories(f);
        }
    }

    public String getFormat() {
        return "pdf";
    }

    public synchronized DocumentWriter getWriter() throws DocumentException {
        // The document has to be open before anything is drawn, and setDocument makes it reachable
        // through getDocument.
        if (writer == null) {
            Document document = new Document(new Rectangle(getPageWidth(), getPageHeight()));
            PdfWriter pdfWriter = PdfWriter.getInstance(document, out);
            document.open();
            setDocument(new CFDocument(document));
            writer = new PdfDocumentWriter(pdfWriter, fontMapper());
        }
        return writer;
    }
}
