/*
 * Adds one new slide to the given slide show per instance and exposes it as a DocumentWriter whose
 * drawing becomes slide shapes. The constructor creates the slide, an optional title box and a
 * group shape. Each Graphics2D returned is an SLGraphics over that group, so Java2D calls made on
 * it are recorded as shapes in the group. Bookmark methods return null, and close, flush and
 * saveState do nothing.
 */
package coldfusion.document;

import coldfusion.document.spi.Bookmark;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.runtime.ApplicationException;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.sl.draw.SLGraphics;

public class PowerPointWriter implements DocumentWriter {

	private HSLFSlide slide;
	private HSLFSlideShow ppt;
	private int width,height;
	private HSLFGroupShape group=null;

	public PowerPointWriter(HSLFSlideShow pptobj, String title) {
		
		this.ppt = pptobj;
		// Any failure creating the slide is wrapped as InvalidPowerPointFileException.
		try {
			this.slide = ppt.createSlide();
		} catch(Exception e){
				throw new InvalidPowerPointFileException(e);
		}
		
		// Stops the slide from showing the master's shapes and colour scheme.
		slide.setFollowMasterObjects(false);
		slide.setFollowMasterScheme(false);

		// A null or empty title adds no title box; otherwise the title spans the page width and
		// the top 50 points.
		if(title != null && !title.equalsIgnoreCase("")) {
			HSLFTextBox titlebox = slide.addTitle();
			Rectangle2D anchor = new Rectangle2D.Double(0, 0, ppt.getPageSize().getWidth(), 50);
			titlebox.setAnchor(anchor);
			titlebox.setText(title);
		}
		
		// The group is attached before any graphics is created, so everything drawn lands on this
		// slide.
		group = new HSLFGroupShape();
		slide.addShape(group); 
	}
	
	public void close() throws IOException {
		
	}

	public void saveState() {
		
	}

	public Graphics2D createGraphics(float pageWidth, float pageHeight, DocumentMargin margin, boolean externalLinksOn) {
		
		double x = margin.getLeft();
		double y = margin.getTop();
		
		// Fractions are truncated: left 36.5, top 72 and a 612 by 792 page give Rectangle(36, 72,
		// 612, 792).
		java.awt.Rectangle bounds = new java.awt.Rectangle((int)x,(int) y, (int) pageWidth, (int) pageHeight);
		group.setAnchor(bounds);

		Graphics2D g = createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		AffineTransform atrans = new AffineTransform();
		atrans.translate(x, y);
		AffineTransform affTransform = g.getTransform();
		affTransform.concatenate(atrans);		
		
		// Shifts the origin to the margin corner, so drawing at (0, 0) appears at (left, top).
		g.transform(atrans);
		return g;
	}
	
	public Graphics2D createGraphics(float pageWidth, float pageHeight, DocumentMargin margin) {
		return createGraphics(pageWidth, pageHeight, margin, true);
	}

	public Graphics2D createGraphics() {
		return new SLGraphics(group);
	}

	public Bookmark addBookmark(String name) {
		return null;
	}

	public Bookmark addBookmark(String name, Bookmark parentBookmark) {
		return null;
	}

	public Bookmark addBookmark(String name, float left, float top) {
		return null;
	}

	public Bookmark addBookmark(String name, Bookmark parentBookmark, float left, float top) {
		return null;
	}

	public void flush() throws IOException {
		
	}
	
	public static class InvalidPowerPointFileException extends ApplicationException {
		public InvalidPowerPointFileException(Throwable ex) {
			super(ex);
		}
	}
}
