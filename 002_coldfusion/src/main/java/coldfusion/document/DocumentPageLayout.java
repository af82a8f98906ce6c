/*
 * Describes one page: a named page type, its width and height, a margin object and an orientation
 * string. Setting a named type through setPagetype also sets width and height to that paper size
 * in inches. CUSTOM leaves the current dimensions alone, so they can be given through the width
 * and height setters. A new layout is a portrait LETTER page of 8.5 by 11 inches whose margin
 * sides are all unset (-1).
 */
package coldfusion.document;

public class DocumentPageLayout{

	public static final String PAGETYPE_A4                = "A4";
	public static final String PAGETYPE_A5                = "A5";
	public static final String PAGETYPE_B4                = "B4";
	public static final String PAGETYPE_B5                = "B5";
	public static final String PAGETYPE_B4_JIS            = "B4-JIS";
	public static final String PAGETYPE_B5_JIS            = "B5-JIS";
	public static final String PAGETYPE_LETTER            = "LETTER";
	public static final String PAGETYPE_LEGAL             = "LEGAL";
	public static final String PAGETYPE_CUSTOM            = "CUSTOM";

	public static final String LANDSCAPE                  = "landscape";
	public static final String PORTRAIT                   = "portrait";

	private String pagetype               = PAGETYPE_LETTER;
	private double pagewidth              = 8.5;
	private double pageheight             = 11;
	private DocumentMargin margin         = new DocumentMargin();
	private String orientation            = PORTRAIT;

	public DocumentPageLayout(){
	}

	public String getPagetype(){
		return pagetype;
	}
	/**
	 * Names match case-insensitively, so a4 and A4 both give 8.26 by 11.69, but pagetype is stored
	 * exactly as passed. The field is assigned before the check, so an unknown name such as A3
	 * throws IllegalArgumentException with pagetype already holding A3. A null name throws
	 * NullPointerException from equalsIgnoreCase. Sizes are always the portrait dimensions, and
	 * orientation is not consulted.
	 */
	public void setPagetype(String pagetype){
		this.pagetype = pagetype;
		if(pagetype.equalsIgnoreCase(PAGETYPE_A4)){
			this.pagewidth = 8.26;
			this.pageheight = 11.69;
		}else if(pagetype.equalsIgnoreCase(PAGETYPE_A5)){
			this.pagewidth = 5.83;
			this.pageheight = 8.27;
		}else if(pagetype.equalsIgnoreCase(PAGETYPE_B4)){
			this.pagewidth = 9.81;
			this.pageheight = 13.88;
		}else if(pagetype.equalsIgnoreCase(PAGETYPE_B5)){
			this.pagewidth = 6.94;
			this.pageheight = 9.81;
		}else if(pagetype.equalsIgnoreCase(PAGETYPE_B4_JIS)){
			this.pagewidth = 10.12;
			this.pageheight = 14.33;
		}else if(pagetype.equalsIgnoreCase(PAGETYPE_B5_JIS)){
			this.pagewidth = 7.17;
			this.pageheight = 10.12;
		}else if(pagetype.equalsIgnoreCase(PAGETYPE_LETTER)){
			this.pagewidth = 8.5;
			this.pageheight = 11;
		}else if(pagetype.equalsIgnoreCase(PAGETYPE_LEGAL)){
			this.pagewidth = 8.5;
			this.pageheight = 14;
		}else if(!pagetype.equalsIgnoreCase(PAGETYPE_CUSTOM)){
			throw new IllegalArgumentException(pagetype);
		}
	}
	public double getPagewidth(){
		return pagewidth;
	}
	/**
	 * A call after setPagetype overrides the named size. A later setPagetype with a named type
	 * replaces it again, while CUSTOM keeps it.
	 */
	public void setPagewidth(double pagewidth){
		this.pagewidth = pagewidth;
	}
	public double getPageheight(){
		return pageheight;
	}
	public void setPageheight(double pageheight){
		this.pageheight = pageheight;
	}
	public String getOrientation(){
		return orientation;
	}
	/**
	 * Stored as given: nothing checks it against LANDSCAPE or PORTRAIT, and width and height are
	 * not swapped.
	 */
	public void setOrientation(String orientation){
		this.orientation = orientation;
	}
	 public DocumentMargin getMargin(){
	     return margin;
	 }
	 
	 public void setMargin(DocumentMargin margin){
	     this.margin = margin;
	 }
	 
    /**
     * Unchecked exception with no message and no fields.
     */
    public static class MissingPageSizeException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

}
