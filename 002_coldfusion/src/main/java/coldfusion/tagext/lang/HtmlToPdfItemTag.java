/*
 * Implements the child tag of cfhtmltopdf that either writes a page break into the output or
 * builds a header or footer for the enclosing HtmlToPdfTag. Attribute setters check values as they
 * arrive. doStartTag then finds the HtmlToPdfTag ancestor and either emits page-break markup or
 * maps page-number names in the hidden CFHTMLTOPDF scope. doEndTag builds a HeaderFooterObject
 * from the function-generated markup or the image, plus margins and format settings, and hands it
 * to that ancestor. The ancestor stored in parentTag by doStartTag is used again at end tag, so
 * the two must run in that order.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DocumentScope;
import coldfusion.document.webkit.HeaderFooterObject;
import coldfusion.image.Image;
import coldfusion.pdf.PDFDocException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.FunctionGeneratorTag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * This tag should only be used as a child tag within <cfhtmltopdf>.
 */

public class HtmlToPdfItemTag extends ChildTag implements FunctionGeneratorTag {
	private static final long serialVersionUID = 1L;

	private static final String COMMA = ",";

	private static final String ALIGN2 = "align";

	private static final String IMAGENAME = "image";

	/**
	 * Centimetres per inch, used to divide centimetre margins into inches, e.g. 2.54 cm becomes
	 * 1.0 in.
	 */
	private static final double INCH_TO_CM = 2.54;

	/**
	 * Stays null until setType runs, and doStartTag and doEndTag call equalsIgnoreCase on it, so
	 * the type attribute is required.
	 */
	private String type = null;

	/**
	 * Holds the raw attribute value (Image, String or array) until convertImage replaces it with
	 * an Image at end tag.
	 */
	private Object image;

	private boolean isBase64 = false;

	private boolean showOnPrint;

	private String align = "CENTER";

	private String numberFormat = "NUMERIC";

	/**
	 * Margins are read in the parent's unit and overwritten in place with inches when that unit is
	 * not "in".
	 */
	private double marginLeft = 1.0;

	private double marginRight = 1.0;

	private double marginTop = 0.5;

	private double marginBottom = 0.5;

	/**
	 * Range 0 to 10 is enforced by setOpacity.
	 */
	private int opacity = 10;

	/**
	 * Name of the page function whose output becomes the header or footer markup.
	 */
	private String funcName;

	/**
	 * Passed as the single argument to that function; null is replaced by an empty map.
	 */
	private Map extraAttributes = null;

	/** For HTML header and footer support */
	private String tagBodyContent = null;

	/**
	 * Set to the HtmlToPdfTag ancestor by doStartTag and later cast to it.
	 */
	private Tag parentTag = null;

	/** Constructor */
	public HtmlToPdfItemTag() {
		super(HtmlToPdfTag.class);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		// The value is stored before it is checked, and the check ignores case, so "Header" or
		// "PAGEBREAK" pass.
		this.type = type;

		if (type.equalsIgnoreCase("pagebreak")
				|| type.equalsIgnoreCase("header")
				|| type.equalsIgnoreCase("footer")) {
			return;
		}

		throw new HtmlToPdfItemInvalidType(type);
	}

	/**
	 * This method is used for setting image. Accepts an Image object, a
	 * non-empty string or a byte array.
	 *
	 * @param image
	 */
	public void setImage(Object image) {
		// Accepts an Image, a String that is not blank after trimming, or any array; e.g. "   " is
		// rejected while a byte[] passes.
		if (!(image instanceof Image)
				&& (!(image instanceof String) || "".equals(((String) image)
						.trim()))
				&& !image.getClass().isArray() && !(image instanceof byte[])) {
			throw new EmptyAttributeException(IMAGENAME);
		} else {
			this.image = image;
		}
	}

	/**
	 * Set whether the image is a Base64 encoded string.
	 * @param base64
	 */
	public void setIsBase64(boolean base64) {
		isBase64 = base64;
	}

	public void setShowOnPrint(boolean showOnPrint) {
		this.showOnPrint = showOnPrint;
	}

	public void setOpacity(int opacity) {
	    // E.g. 11 or -1 throw, while 0 and 10 are accepted.
	    if (opacity < 0 || 10 < opacity)
            throw new HtmlToPdfInvalidOpacityException("" + opacity);

		this.opacity = opacity;
	}

	public void setMarginBottom(double marginBottom) {
		this.marginBottom = marginBottom;
	}

	public void setMarginTop(double marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginRight(double marginRight) {
		this.marginRight = marginRight;
	}

	public void setMarginLeft(double marginLeft) {
		this.marginLeft = marginLeft;
	}

	/**
	 * Set header/footers align position for the content. Valid values are :
	 * "CENTER|LEFT|RIGHT". Default : CENTER
	 *
	 * @param align
	 */
	public void setAlign(String align) {
		// The match ignores case but the value is stored as given, so "left" stays lowercase.
		if (!"".equals(align)
                && ("CENTER".equalsIgnoreCase(align) || "LEFT".equalsIgnoreCase(align)
                        || "RIGHT".equalsIgnoreCase(align))) {
			this.align = align;
		} else {
			throw new InvalidValueException(ALIGN2, align, new StringBuffer()
					.append("CENTER").append(COMMA).append("LEFT").append(COMMA)
					.append("RIGHT").toString());
		}
	}

	/**
	 * Set numberformat for the pagination. Valid values are :
	 * "UPPERCASEROMAN|LOWERCASEROMAN|NUMERIC". Default : NUMERIC
	 *
	 * @param numberFormat
	 */
	public void setNumberFormat(String numberFormat) {
		if (!"".equals(numberFormat)
				&& ("NUMERIC".equalsIgnoreCase(numberFormat)
						|| "LOWERCASEROMAN".equalsIgnoreCase(numberFormat) || "UPPERCASEROMAN"
							.equalsIgnoreCase(numberFormat))) {
			this.numberFormat = numberFormat;
		} else {
			throw new InvalidValueException("numberformat", numberFormat,
					new StringBuffer().append("NUMERIC").append(COMMA)
							.append("LOWERCASEROMAN").append(COMMA)
							.append("UPPERCASEROMAN").toString());
		}
	}

	/**
	 * Set attributes to be used as arguments for user defined function
	 * generating html data for header/footers
	 *
	 * @param map
	 *            attribute collection map
	 */
	public void setAttributecollection(Map map) {
		// May be null; getContent then invokes the function with an empty map.
		extraAttributes = map;
	}

	@Override
    public void setAncestor(Tag t) {
		// doStartTag replaces this by walking getParent, so the value set here is not what later
		// code uses.
		parentTag = t;
	}

	@Override
	public int doStartTag() throws HtmlToPdfTag.HtmlToPdfTagException {
		// This tag must be inside the cfhtmltopdf tag.
		//i.e. confirm that the parent chain leads to the cfhtmltopdf tag
		boolean bHasDocParent = false;
		// Walk up the parent chain and stop at the first HtmlToPdfTag, leaving parentTag pointing
		// at it.
		parentTag = getParent();
		while (parentTag != null) {
			if (parentTag instanceof HtmlToPdfTag) {
				bHasDocParent = true;
				break;
			}
			parentTag = parentTag.getParent();
		}
		if (!bHasDocParent)
			throw new HtmlToPdfMissingParentTagException();

		// A page break needs no body, so its body is skipped and no header or footer is built at
		// end tag.
		if (type.equalsIgnoreCase("pagebreak")) {
			try {
				// Enable cfoutput while writing the page break markup
				if (out instanceof CFOutput)
					 ((CFOutput)out).cfoutput(true);
				// Output is switched into cfoutput mode only around this write and turned off
				// again after it.
				out.write("\n<br>" + "<p STYLE=\"page-break-before:always\">" + "</p>\n");
				if (out instanceof CFOutput)
					((CFOutput)out).cfoutput(false);

				return Tag.SKIP_BODY;
			} catch (IOException e) {
				throw new HtmlToPdfItemPageBreakException(e);
			}
		}

		// Map the CF page number placeholders to the tokens used by Webkit
        DocumentScope docScope = (DocumentScope) fContext.hiddenScope
                .get("CFHTMLTOPDF");
		// The page-number names are mapped to the tokens the WebKit renderer substitutes per page.
		docScope.put("CURRENTPAGENUMBER", "_PAGENUMBER");
		docScope.put("TOTALPAGECOUNT", "_LASTPAGENUMBER");
		// Buffering keeps the body out of the page output.
		return BodyTag.EVAL_BODY_BUFFERED;
	}

	@Override
	public int doAfterBody() throws HtmlToPdfTag.HtmlToPdfTagException {
		// Returning SKIP_BODY means the body is evaluated at most once.
		return Tag.SKIP_BODY;
	}

	@Override
    public int doEndTag() throws HtmlToPdfTag.HtmlToPdfTagException {
		// For Webkit, stored the Header/footer params in the parent HtmlToPdfTag
		if (!type.equalsIgnoreCase("pagebreak")) {
			handleHFRequestForWebKit();
		}

		return Tag.EVAL_PAGE;
	}

	/**
	 * handle header/footer content markup when using webkit
	 *
	 */
	private void handleHFRequestForWebKit() {

		// Function output replaces any earlier content; any failure is rethrown as
		// HeaderFooterContentException carrying only the type, without the cause.
		if (funcName != null) {
			try {
				tagBodyContent = getContent(funcName, extraAttributes);
			} catch (Throwable e) {
				throw new HeaderFooterContentException(type);
			}
		}

		// Non-blank content plus an image is rejected, but blank content with an image passes and
		// the image wins below.
		if (tagBodyContent != null && tagBodyContent.trim().length() > 0
				&& image != null) {
			throw new HtmlToPdfItemAttributeValidationException();
		}

		// Only null content with no image fails here; empty or blank content with no image still
		// produces an item.
		if (tagBodyContent == null && image == null) {
			throw new HtmlToPdfItemEmptyContentException();
		}

		HeaderFooterObject hf = new HeaderFooterObject();
		hf.setHeader(type.equalsIgnoreCase("header"));

		hf.setBase64(this.isBase64);
		hf.setAlign(align);

		// Any unit other than "in", in any case, is treated as centimetres, e.g. a left margin of
		// 1.0 becomes about 0.394 in.
		boolean bInch = ((HtmlToPdfTag) parentTag).getUnit().equalsIgnoreCase(
				"in");
		if (!bInch) {
			// If user has set margin in cm, convert it to inch;
			// margins will be specified in inch for WebKit.
			marginTop = (marginTop / INCH_TO_CM);
			marginBottom = (marginBottom / INCH_TO_CM);
			marginLeft = (marginLeft / INCH_TO_CM);
			marginRight = (marginRight / INCH_TO_CM);
		}

		hf.setBottomMargin(marginBottom);
		hf.setLeftMargin(marginLeft);
		hf.setRightMargin(marginRight);
		hf.setTopMargin(marginTop);

		hf.setNumberFormat(numberFormat);
		hf.setOpacity(opacity);
		hf.setShowOnPrint(showOnPrint);

		if (image != null) {
			// convertImage rewrites this.image as an Image, which makes the cast that follows
			// valid.
			convertImage(image);
			hf.setImage((Image)image);
		} else {
			// Add the retrieved body content to the HeaderFooter object.
			hf.setContent(tagBodyContent);
		}

		// After a successful doStartTag this always holds; the type decides whether the parent's
		// header or footer is set.
		if (parentTag instanceof HtmlToPdfTag) {
			if (type.equalsIgnoreCase("header")) {
				((HtmlToPdfTag) parentTag).setHeader(hf);
			} else {
				((HtmlToPdfTag) parentTag).setFooter(hf);
			}
		}
	}

	/**
	 * An Image is copied through its copy constructor. An array is cast to byte[], so any other
	 * array type throws ClassCastException and is reported as an empty image attribute. A String
	 * is decoded as Base64 when isBase64 is set, otherwise it is passed to Image with the page
	 * context.
	 */
	private void convertImage(Object image) {
		if (image instanceof Image) {
			this.image = new Image((Image)image);
		} else {
			try {
				if (image.getClass().isArray() || image instanceof byte[])
					this.image = new Image((byte[])image);
				else if (image instanceof String) {
					if (isBase64 == true) {
						Image tempImg = new Image();
						tempImg.readBase64((String) image);
						this.image = tempImg;
					} else {
						this.image = new Image((String) image,
								pageContext);
					}
				} else {
					throw new EmptyAttributeException(IMAGENAME);
				}
			} catch (ClassCastException cex) {
				throw new EmptyAttributeException(IMAGENAME);
			}
		}
	}

	/**
	 * Looks up the function on the current page and pushes a body so its output is captured. It
	 * then invokes the function with the map as its only argument and returns the captured text.
	 * The finally block pops the body even when the call throws.
	 */
	private String getContent(String funcName, Map args) throws Throwable {
		CFPage cfpage = (CFPage) pageContext.getPage();
		UDFMethod meth = (UDFMethod) cfpage._get(funcName);
		try {
			BodyContent bodyContent = pageContext.pushBody();
			// if args is null (due to missing or improper specified
			// attributeCollection)
			// invoke with an empty set
			args = (args == null) ? new HashMap() : args;
			CFPage._invokeUDF(meth, funcName, cfpage, new Object[]{ args });
			return bodyContent.getString();
		} finally {
			pageContext.popBody();
		}
	}

	@Override
	public void setFunctionName(String funcName) {
		this.funcName = funcName;
	}

	/**
	 * Restores every field to its declared default so a reused tag instance starts from the same
	 * state as a new one.
	 */
	@Override
	public void release() {
		parentTag = null;
		type = null;
		image = null;
		isBase64 = false;
		showOnPrint = false;
		align = "CENTER";
		numberFormat = "NUMERIC";
		marginLeft = 1.0;
		marginRight = 1.0;
		marginTop = 0.5;
		marginBottom = 0.5;
		opacity = 10;
		funcName = null;
		extraAttributes = null;
		tagBodyContent = null;
		super.release();
	}

	/** Exception objects start here */

	public class EmptyAttributeException extends ApplicationException {
		/**
		 * Raised when the image attribute is empty or of an unsupported kind, carrying the
		 * attribute name.
		 */
		private static final long serialVersionUID = 1L;

		public String attrName = null;

		public EmptyAttributeException(String attrName) {
			this.attrName = attrName;
		}
	}

	/**
	 * Raised by setType, carrying the rejected value.
	 */
	public class HtmlToPdfItemInvalidType extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public String type = "";

		public HtmlToPdfItemInvalidType(String type) {
			this.type = type;
		}
	}

	public class HtmlToPdfMissingParentTagException extends
			ApplicationException {
		private static final long serialVersionUID = 1L;

		public HtmlToPdfMissingParentTagException() {}
	}

	/**
	 * Like InvalidValueException this extends PDFDocException, while the other exceptions here
	 * extend ApplicationException.
	 */
	public class HtmlToPdfInvalidOpacityException extends PDFDocException {
		private static final long serialVersionUID = 1L;

		public String attrVal = null;

		public HtmlToPdfInvalidOpacityException(String op) {
			attrVal = op;
		}
	}

	/**
	 * Carries the attribute name, the rejected value and the comma-separated list of allowed
	 * values.
	 */
	public class InvalidValueException extends PDFDocException {
		private static final long serialVersionUID = 1L;

		public String attrName = null;

		public String attrValue = null;

		public String valueList = null;

		public InvalidValueException(String name, String value, String list) {
			attrName = name;
			attrValue = value;
			valueList = list;
		}
	}

	public class HeaderFooterContentException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public String content = null;

		public HeaderFooterContentException(String content) {
			this.content = content;
		}
	}

	public class HtmlToPdfItemAttributeValidationException extends
			ApplicationException {
		private static final long serialVersionUID = 1L;

		public HtmlToPdfItemAttributeValidationException() {}
	}

	public class HtmlToPdfItemEmptyContentException extends
			ApplicationException {
		private static final long serialVersionUID = 1L;

		public HtmlToPdfItemEmptyContentException() {}
	}

	public class HtmlToPdfItemPageBreakException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		/**
		 * Wraps the IOException thrown while writing the page-break markup.
		 */
		HtmlToPdfItemPageBreakException(Throwable ex) {
			super(ex);
		}
	}

}
