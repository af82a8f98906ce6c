/*
 * Describes a page for HTML-to-PDF conversion: a named page type, width and height in inches,
 * orientation and margins. Choosing a named type through setPagetype overwrites the width and
 * height with that size in portrait form. CUSTOM leaves whatever values setPagewidth and
 * setPageheight stored. A new layout starts as LETTER, 8.5 by 11, portrait, with a fresh
 * HtmlToPdfMargin.
 */
package coldfusion.document.webkit;

public class HtmlToPdfPageLayout {
	public static final String PAGETYPE_A4 = "A4";

	public static final String PAGETYPE_A5 = "A5";

	public static final String PAGETYPE_B4 = "B4";

	public static final String PAGETYPE_B5 = "B5";

	public static final String PAGETYPE_B4_JIS = "B4-JIS";

	public static final String PAGETYPE_B5_JIS = "B5-JIS";

	public static final String PAGETYPE_LETTER = "LETTER";

	public static final String PAGETYPE_LEGAL = "LEGAL";

	public static final String PAGETYPE_CUSTOM = "CUSTOM";

	public static final String LANDSCAPE = "landscape";

	public static final String PORTRAIT = "portrait";

	private String pagetype = "LETTER";

	private double pagewidth = 8.5; // in inches ... should be changed if
									// pagetype set
	private double pageheight = 11; // in inches ... should be changed if
									// pagetype set
	private HtmlToPdfMargin margin = new HtmlToPdfMargin();

	/**
	 * Stored as given; setOrientation never swaps width and height.
	 */
	private String orientation = PORTRAIT;

	public String getPagetype() {
		return this.pagetype;
	}

	/**
	 * Matching ignores case, so both a4 and A4 give 8.26 by 11.69, but the name is stored exactly
	 * as passed.
	 */
	public void setPagetype(String pagetype) {
		this.pagetype = pagetype;
		// A name outside the listed types throws IllegalArgumentException carrying that name, and
		// CUSTOM keeps the current width and height.
		if (pagetype.equalsIgnoreCase(PAGETYPE_A4)) {
			pagewidth = 8.26;
			pageheight = 11.69;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_A5)) {
			pagewidth = 5.83;
			pageheight = 8.27;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_B4)) {
			pagewidth = 9.81;
			pageheight = 13.88;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_B5)) {
			pagewidth = 6.94;
			pageheight = 9.81;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_B4_JIS)) {
			pagewidth = 10.12;
			pageheight = 14.33;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_B5_JIS)) {
			pagewidth = 7.17;
			pageheight = 10.12;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_LETTER)) {
			pagewidth = 8.5;
			pageheight = 11;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_LEGAL)) {
			pagewidth = 8.5;
			pageheight = 14;
		} else if (pagetype.equalsIgnoreCase(PAGETYPE_CUSTOM)) {
		} else
			throw new IllegalArgumentException(pagetype);
	}

	public double getPagewidth() {
		return this.pagewidth;
	}

	/**
	 * The next setPagetype call with a named size overwrites this, so set custom dimensions after
	 * choosing the page type.
	 */
	public void setPagewidth(double pagewidth) {
		this.pagewidth = pagewidth;
	}

	public double getPageheight() {
		return this.pageheight;
	}

	public void setPageheight(double pageheight) {
		this.pageheight = pageheight;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public HtmlToPdfMargin getMargin() {
		return margin;
	}

	/**
	 * Replaces the whole margin object by reference rather than copying its values.
	 */
	public void setMargin(HtmlToPdfMargin margin) {
		this.margin = margin;
	}

	/**
	 * Marker runtime exception for when no page size is
	 * actually specified
	 */
	public static class MissingPageSizeException extends RuntimeException {

		private static final long serialVersionUID = 1L;

	}

}
