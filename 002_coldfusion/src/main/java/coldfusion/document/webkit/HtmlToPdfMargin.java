/*
 * Holds the four page margins as doubles, plus a runtime exception that carries a margin and a
 * page size as strings.
 */
package coldfusion.document.webkit;

public class HtmlToPdfMargin {

	/**
	 * Each side starts at -1.0, and the setters store any value without a check.
	 */
	private double top = -1.0;

	private double bottom = -1.0;

	private double left = -1.0;

	private double right = -1.0;

	public double getTop() {
		return top;
	}

	public void setTop(double t) {
		top = t;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(double b) {
		bottom = b;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double l) {
		left = l;
	}

	public double getRight() {
		return right;
	}

	public void setRight(double r) {
		right = r;
	}
	/**
	 * Marker runtime exception class for a margin size that is inconsistent (too big) with the page
	 * size.
	 */
	public static class InvalidMarginException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private String marginsize;

		private String pagesize;

		/**
		 * Neither string is passed to RuntimeException, so getMessage returns null; read both
		 * values through the getters.
		 */
		public InvalidMarginException(String margin, String pageSize) {
			this.marginsize = margin;
			this.pagesize = pageSize;
		}

		public String getMarginsize() {
			return this.marginsize;
		}

		public String getPagesize() {
			return this.pagesize;
		}
	}

}
