/*
 * Carries the values an exporter needs for one section when a document is printed in several
 * sections. All four values are fixed at construction and have no setters.
 */
package coldfusion.document.spi;

import ice.storm.print.StormPageFormat;

/**
 * One section of a document: its own page format (its margins), its name for the outline and the
 * number of pages before it.
 */
public class DocumentSectionProperties {
    private final StormPageFormat pageFormat;
    private final String sectionName;
    private final int shiftPageCount;
    /**
     * The per-section counterpart of the document-wide scale-to-fit setting.
     */
    private final boolean scaleToFit;

    public DocumentSectionProperties(StormPageFormat pageFormat, String sectionName, int shiftPageCount, boolean scaleToFit) {
        this.pageFormat = pageFormat;
        this.sectionName = sectionName;
        this.shiftPageCount = shiftPageCount;
        this.scaleToFit = scaleToFit;
    }

    public StormPageFormat getStormPageFormat() {
        return pageFormat;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getShiftPageCount() {
        return shiftPageCount;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }
}
