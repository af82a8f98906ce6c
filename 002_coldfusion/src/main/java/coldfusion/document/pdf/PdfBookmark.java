/*
 * Wraps an iText outline entry as a Bookmark and records its title once, when the wrapper is
 * built.
 */
package coldfusion.document.pdf;

import coldfusion.document.spi.Bookmark;

import com.lowagie.text.pdf.PdfOutline;

public class PdfBookmark implements Bookmark {
	private PdfOutline outline;
	private String name;

	public PdfBookmark(PdfOutline outline) {
		this.outline = outline;
		// The title is read only here, so later title changes on the outline do not show in
		// getName.
		this.name = outline.getTitle();
	}

	public PdfOutline getPdfOutline() {
		return this.outline;
	}

	public String getName() {
		return name;
	}
}
