/*
 * Mutable holder for the four page margins, each a double with no unit attached. The nested
 * unchecked exception carries a margin value and a page size as plain strings.
 */
package coldfusion.document;

public class DocumentMargin{

	/**
	 * -1 marks a side that was never set. The setters store any value as given, so a negative or
	 * zero margin is kept unchanged.
	 */
	private double top                   = -1;
	private double bottom                = -1;
	private double left                  = -1;
	private double right                 = -1;

	public double getTop(){
		return top;
	}
	public void setTop(double top){
		this.top = top;
	}
	public double getBottom(){
		return bottom;
	}
	public void setBottom(double bottom){
		this.bottom = bottom;
	}
	public double getLeft(){
		return left;
	}
	public void setLeft(double left){
		this.left = left;
	}
	public double getRight(){
		return right;
	}
	public void setRight(double right){
		this.right = right;
	}

	public static class InvalidMarginException extends RuntimeException
	{
        private static final long serialVersionUID = 1L;
        private String marginsize = null;
		private String pagesize = null;
		
		/**
		 * Both strings are kept exactly as given, null included, and are read back through the
		 * getters. No message is passed to the superclass constructor.
		 */
		public InvalidMarginException( String margin, String pageSize )
		{
		    this.marginsize = margin;
		    this.pagesize = pageSize;
		}
		
		public String getMarginsize() {
			return marginsize;
		}
	
		public String getPagesize() {
			return pagesize;
		}
	}
}
