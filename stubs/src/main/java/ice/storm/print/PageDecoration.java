package ice.storm.print;

import java.awt.Graphics2D;

/**
 * Stand-in for something the browser engine draws on every printed page, such as a header
 * (a renderer that no registry serves). The graphics is the whole page, in points.
 */
public interface PageDecoration {
    void paint(Graphics2D g, StormPageFormat pageFormat, int pageIndex, int pageCount);
}
