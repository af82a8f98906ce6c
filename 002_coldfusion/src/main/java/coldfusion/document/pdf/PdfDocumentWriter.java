/*
 * Adapts an iText PdfWriter to the DocumentWriter interface by drawing through the writer's direct
 * content layer and building the PDF outline tree. createGraphics pushes a graphics state on that
 * layer and then returns a page-sized Graphics2D that maps fonts with the given FontMapper. Every
 * public addBookmark overload passes to one private method. That method picks a parent outline and
 * a destination, then wraps the new outline in a PdfBookmark. flush and close go straight to the
 * writer.
 */
package coldfusion.document.pdf;

import coldfusion.document.DocumentMargin;
import coldfusion.document.spi.Bookmark;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;

public class PdfDocumentWriter implements DocumentWriter {

	private PdfWriter writer;
	private FontMapper fontMapper;
	/**
	 * The writer's direct content is fetched once in the constructor, and both graphics and
	 * bookmarks go through it.
	 */
	private PdfContentByte contentByte;

	public PdfDocumentWriter(PdfWriter writer, FontMapper fontMapper) {
		this.writer = writer;
		this.fontMapper = fontMapper;
		this.contentByte = writer.getDirectContent();
	}

	public PdfWriter getPdfWriter(){
		return this.writer;
	}
	/*
	 * Direct access to writer for restoring page state
	 */
	public void saveState(){
		this.contentByte.restoreState();
	}

	public Graphics2D createGraphics(float pageWidth, float pageHeight,
			DocumentMargin margin) {
		return createGraphics(pageWidth, pageHeight, margin, true);
	}

	public Graphics2D createGraphics(float pageWidth, float pageHeight,
			DocumentMargin margin, boolean externalLinksOn) {
		this.contentByte.saveState();
		// The graphics covers the whole page (iText 2.1.7 takes no margins here); the printer
		// places the content inside the margins.
		return this.contentByte.createGraphics(pageWidth, pageHeight,
				fontMapper);
	}

	public Bookmark addBookmark(String name) {
		return addBookmark(name, (Bookmark) null);
	}

	public Bookmark addBookmark(String name, Bookmark parentBookmark) {
		PdfDestination destination = new PdfDestination(PdfDestination.XYZ);
		return addBookmark(name, destination, parentBookmark);
	}

	public Bookmark addBookmark(String name, float left, float top) {
		return addBookmark(name, (Bookmark) null, left, top);
	}

	public Bookmark addBookmark(String name, Bookmark parentBookmark,
			float left, float top) {
		// A zoom of 0 in an XYZ destination keeps the reader's current zoom, so only left and top
		// are fixed.
		PdfDestination destination = new PdfDestination(PdfDestination.XYZ,
				left, top, 0);
		return addBookmark(name, destination, parentBookmark);
	}

	private Bookmark addBookmark(String name, PdfDestination destination,	Bookmark parentBookmark) {
		// A null parent puts the bookmark at the top level. Any other parent must be a
		// PdfBookmark, because its outline is taken by a cast.
		PdfOutline parentOutline = (parentBookmark == null) ? this.contentByte
				.getRootOutline() : ((PdfBookmark) parentBookmark)
				.getPdfOutline();
		PdfOutline pdfOutline = new PdfOutline(parentOutline, destination, name);
		return new PdfBookmark(pdfOutline);
	}

	public void flush(){ 
		this.writer.flush(); 
	}
	
	public void close() {
		this.writer.close();
	}
}
