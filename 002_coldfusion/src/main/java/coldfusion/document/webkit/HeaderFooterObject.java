/*
 * A mutable holder of one header's or footer's settings, with no checks on the values set. The
 * same class serves both kinds, told apart by the header flag, and the content may be text or an
 * image, with a separate base64 flag.
 */
package coldfusion.document.webkit;

import coldfusion.image.Image;

/**
 * A header or footer of a page made from HTML: its content (HTML text or an image), alignment,
 * margins in inches, page number format, opacity and whether it shows when printed.
 */
public class HeaderFooterObject {
    /**
     * True for a header and false for a footer; false until set.
     */
    private boolean header;
    private boolean base64;
    private String content;
    /**
     * May be set together with content; nothing here makes the two exclusive.
     */
    private Image image;
    private String align;
    private String numberFormat;
    /**
     * Starts at 0, like every number here; no range is enforced.
     */
    private int opacity;
    /**
     * False until set.
     */
    private boolean showOnPrint;
    /**
     * Margins are in inches and start at 0.
     */
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setBase64(boolean base64) {
        this.base64 = base64;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public boolean isShowOnPrint() {
        return showOnPrint;
    }

    public void setShowOnPrint(boolean showOnPrint) {
        this.showOnPrint = showOnPrint;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double leftMargin) {
        this.leftMargin = leftMargin;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double rightMargin) {
        this.rightMargin = rightMargin;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(double topMargin) {
        this.topMargin = topMargin;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double bottomMargin) {
        this.bottomMargin = bottomMargin;
    }
}
