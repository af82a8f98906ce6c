/*
 * Holds the settings that every output format shares, while subclasses supply the page format, the
 * format name and the writer. The page format is built on first request, and the document exists
 * only after the writer has been made, which getDocument forces.
 */
package coldfusion.document.spi;

import coldfusion.document.CFDocument;
import coldfusion.document.DocumentPageLayout;

import com.lowagie.text.DocumentException;

import ice.storm.print.StormPageFormat;

import java.awt.Image;

/**
 * What a document is printed on and how: its page layout (page format made by the format's own
 * setupPageFormat), writer and document, scale (percent, 0 for none), watermark and options.
 */
public abstract class DocumentProperties {
    protected DocumentPageLayout pageLayout;
    /**
     * Null until getStormPageFormat calls setupPageFormat, which has to assign it.
     */
    protected StormPageFormat pageFormat;
    private CFDocument document;
    /**
     * Starts at 0, meaning no scale was set.
     */
    private double scale;
    /**
     * By default, scale to fit and the background are on and bookmarks are off.
     */
    private boolean scaleToFit = true;
    private boolean printAllFrames;
    private boolean backGroundVisible = true;
    private boolean bookmarkEnabled;
    private Image waterMarkImage;

    public DocumentProperties(DocumentPageLayout pageLayout) {
        this.pageLayout = pageLayout;
    }

    protected abstract void setupPageFormat();

    public abstract String getFormat();

    public abstract DocumentWriter getWriter() throws DocumentException;

    public StormPageFormat getStormPageFormat() {
        // Built only once; if a subclass's setupPageFormat leaves the field null, this returns
        // null and tries again on the next call.
        if (pageFormat == null)
            setupPageFormat();
        return pageFormat;
    }

    public DocumentPageLayout getPageLayout() {
        return pageLayout;
    }

    /** The document the writer prints into, made with the writer. */
    public CFDocument getDocument() throws DocumentException {
        // Called for its side effect, because a subclass's getWriter is where setDocument runs.
        getWriter();
        return document;
    }

    protected void setDocument(CFDocument document) {
        this.document = document;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public boolean isPrintAllFrames() {
        return printAllFrames;
    }

    public boolean isBackGroundVisible() {
        return backGroundVisible;
    }

    public void setBackGroundVisible(boolean backGroundVisible) {
        this.backGroundVisible = backGroundVisible;
    }

    public boolean isBookmarkEnabled() {
        return bookmarkEnabled;
    }

    public void setBookmarkEnabled(boolean bookmarkEnabled) {
        this.bookmarkEnabled = bookmarkEnabled;
    }

    public Image getWaterMarkImage() {
        return waterMarkImage;
    }

    public void setWaterMarkImage(Image waterMarkImage) {
        this.waterMarkImage = waterMarkImage;
    }
}
