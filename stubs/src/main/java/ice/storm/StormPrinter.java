package ice.storm;

import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the browser engine's printer of a viewport (a renderer that no registry serves).
 * It lays out plain text only: each paragraph wrapped to the imageable width in a 12 point serif font
 * (times the page format's scale), pages filled to the imageable height, and a new page at each
 * page break ("\f"); then the page format's decorations are drawn on every page.
 */
public class StormPrinter {
    private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    /** A serif font installed on the machine, so that its metrics are those of the font file. */
    static final String FAMILY = java.util.Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames()).contains("DejaVu Serif") ? "DejaVu Serif" : "Serif";

    private final String[] paragraphs;
    private StormPageFormat pageFormat = new StormPageFormat();
    private List<List<String>> pages;
    private Font font;
    private int width;
    private int height;

    public StormPrinter(String[] paragraphs) {
        this.paragraphs = paragraphs;
    }

    public void setStormPageFormat(StormPageFormat pageFormat) {
        this.pageFormat = pageFormat;
        pages = null;
    }

    public StormPageFormat getStormPageFormat() {
        return pageFormat;
    }

    public int getPageCount() {
        layout();
        return pages.size();
    }

    /** The size of the laid-out content, unscaled. */
    public Dimension getDimension() {
        layout();
        return new Dimension(width, height);
    }

    public void print(Graphics2D g, int pageIndex) {
        layout();
        g.setFont(font);
        g.setColor(java.awt.Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        FontMetrics fm = g.getFontMetrics();
        double x = pageFormat.getImageableX();
        double y = pageFormat.getImageableY() + fm.getAscent();
        for (String line : pages.get(pageIndex)) {
            g.drawString(line, (float) x, (float) y);
            y += fm.getHeight();
        }
        for (PageDecoration decoration : new ArrayList<PageDecoration>(pageFormat.getDecorations()))
            decoration.paint(g, pageFormat, pageIndex, pages.size());
    }

    /** Every page, one below the other. */
    public void print(Graphics2D g) {
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            Graphics2D page = (Graphics2D) g.create();
            page.translate(0, i * pageFormat.getImageableHeight());
            print(page, i);
            page.dispose();
        }
    }

    private void layout() {
        if (pages != null)
            return;
        double scale = pageFormat.getScale() > 0 ? pageFormat.getScale() : 1;
        font = new Font(FAMILY, Font.PLAIN, 12).deriveFont((float) (12 * scale));
        FontMetrics fm = MEASURE.getFontMetrics(font);
        double maxWidth = pageFormat.getImageableWidth();
        int linesPerPage = Math.max(1, (int) (pageFormat.getImageableHeight() / fm.getHeight()));
        pages = new ArrayList<List<String>>();
        List<String> page = new ArrayList<String>();
        pages.add(page);
        width = 0;
        int lines = 0;
        for (String paragraph : paragraphs) {
            if ("\f".equals(paragraph)) {
                if (!page.isEmpty()) {
                    page = new ArrayList<String>();
                    pages.add(page);
                }
                continue;
            }
            for (String line : wrap(paragraph, fm, maxWidth)) {
                if (page.size() == linesPerPage) {
                    page = new ArrayList<String>();
                    pages.add(page);
                }
                page.add(line);
                width = Math.max(width, (int) (fm.stringWidth(line) / scale));
                lines++;
            }
        }
        height = (int) (lines * fm.getHeight() / scale);
    }

    private static List<String> wrap(String paragraph, FontMetrics fm, double maxWidth) {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ")) {
            if (line.length() > 0 && fm.stringWidth(line + " " + word) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0)
                line.append(' ');
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }
}
