package ice.storm.print;

import ice.util.unit.PointUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the browser engine's printed page (a renderer that no registry serves): page size
 * and margins in points (margin sides 1 top, 2 left, 3 bottom, 4 right), the scale of the content
 * and what is drawn on every page.
 */
public class StormPageFormat {
    private double pageWidth = 612;
    private double pageHeight = 792;
    private final double[] margins = new double[5];
    private double scale = 1;
    private boolean scaleToFit;
    private boolean textWrapping = true;
    private boolean htmlSmartPaging;
    private boolean backgroundVisible;
    private final List<PageDecoration> decorations = new ArrayList<PageDecoration>();

    public void setPageSize(PointUnit width, PointUnit height) {
        pageWidth = width.getPoints();
        pageHeight = height.getPoints();
    }

    public void setMargin(PointUnit margin, int side) {
        margins[side] = margin.getPoints();
    }

    public double getMargin(int side) {
        return margins[side];
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public double getImageableX() {
        return margins[2];
    }

    public double getImageableY() {
        return margins[1];
    }

    public double getImageableWidth() {
        return pageWidth - margins[2] - margins[4];
    }

    public double getImageableHeight() {
        return pageHeight - margins[1] - margins[3];
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public boolean isScaleToFitEnabled() {
        return scaleToFit;
    }

    public void setScaleToFitEnabled(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public void setTextWrapping(boolean textWrapping) {
        this.textWrapping = textWrapping;
    }

    public void setHtmlSmartPaging(boolean htmlSmartPaging) {
        this.htmlSmartPaging = htmlSmartPaging;
    }

    public void setBackgroundVisible(boolean backgroundVisible) {
        this.backgroundVisible = backgroundVisible;
    }

    public void addDecoration(PageDecoration decoration) {
        decorations.add(decoration);
    }

    public void removeAllDecorations() {
        decorations.clear();
    }

    public List<PageDecoration> getDecorations() {
        return decorations;
    }
}
