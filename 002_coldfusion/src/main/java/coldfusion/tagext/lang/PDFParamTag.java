/*
 * Collects and checks the attributes of a CFPDFPARAM child tag, then acts on the enclosing PDFTag
 * in doStartTag according to the parent's action. The setters throw EmptyAttributeException on
 * empty values as soon as they are called. setSource resolves the source to a page-scope byte
 * array or PDFDocWrapper, or else to the full path of an existing file. For MERGE the source is
 * merged into the parent's document or added to its portfolio, and for REDACT and ADDATTACHMENTS a
 * parameter object is appended to the parent's lists. For ADDSTAMP the stamp is written at once to
 * the parent's destination, which then becomes the parent's source; setAncestor must supply the
 * parent before doStartTag runs.
 */
package coldfusion.tagext.lang;

import coldfusion.pdf.AttachmentObject;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.pdf.PDFFileNotFoundException;
import coldfusion.pdf.PDFParamInfo;
import coldfusion.runtime.Array;
import coldfusion.tagext.ChildTag;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 *
 * for handling PDFPARAM , child tag of CFPDF
 * 
 * 
 */
public class PDFParamTag extends ChildTag
{
	/**
	 * Holds the resolved source: a byte[] or PDFDocWrapper found by name in page scope, or the
	 * full path of an existing file. calledSource keeps the name exactly as the caller wrote it.
	 */
	private Object source;
	private String pages;
	private String password;
	private PDFTag pdfTag;
	/**
	 * Holds extra attributes from attributeCollection, which are handed to PDFDocWrapper for
	 * portfolio entries. A non-null value makes a non-portfolio MERGE throw
	 * PDFInvalidArgException.
	 */
	private Map args = null;
	/**
	 * Created by validateSource and used by MERGE; REDACT and ADDSTAMP each replace it with a new
	 * instance before use.
	 */
	private PDFDocOperation pdfOperation;
	private String calledSource;	
	private String iconName;
	private String content;
	private String filename;
	private String description;
	
	// CF In-Document metadata changes
	private String mimetype;
	/**
	 * This default is passed to AttachmentObject when no encoding attribute is set.
	 */
	private String encoding = "UTF-8";
	/**
	 * Counts the filled coordinate rows and is passed on with the array to redaction and stamping;
	 * setCoordinates always leaves it at 1.
	 */
	private int posCoordinate;	
	
	
	private static java.util.List<String> iconNameList = new java.util.ArrayList<String>();
	static {
		iconNameList.add("Approved");
		iconNameList.add("Draft");
		iconNameList.add("Experimental");
		iconNameList.add("NotApproved");
		iconNameList.add("AsIs");
		iconNameList.add("Expired");
		iconNameList.add("NotForPublicRelease");
		iconNameList.add("Confidential");
		iconNameList.add("Final");
		iconNameList.add("Sold");
		iconNameList.add("Departmental");
		iconNameList.add("ForComment");
		iconNameList.add("TopSecret");
		iconNameList.add("ForPublicRelease");
	}
		
	private java.util.List wordstoredact;
	private boolean ignorecase;
	/**
	 * Five rows, each starting as a one-element {0}; setCoordinates replaces row 0 with a
	 * four-value array.
	 */
	private int[][] coordinate = new int[][]{ {0}, {0}, {0}, {0}, {0} };
	
	public PDFParamTag()
	{
		super(PDFTag.class);
	}
	
	public void setAncestor(Tag ancestor) 
	{
		pdfTag = (PDFTag)ancestor;
	}	
	
	
	/**
	 * A CaseInsensitiveMap is stored through its duplicate(). If that throws
	 * IllegalAccessException, the given map itself is stored, as is any map of another type.
	 */
	public void setAttributecollection(java.util.Map map)
	{
		if (map instanceof CaseInsensitiveMap) {
			try {
				args = ((CaseInsensitiveMap)map).duplicate();
			}
			catch (IllegalAccessException iae) {
				args = map;
			}
		}
		else
			args = map;
	}
	
	public void setSource(String source)
	{
		// The string "true", in any case, is rejected the same way as null or blank input.
		if (source == null || "".equals(source.trim()) || "true".equalsIgnoreCase(source)) {
			throw new EmptyAttributeException("source", "CFPDFPARAM");
		}
		
		// The raw name is kept before resolution because getSource returns it and portfolio
		// entries are named after it.
		calledSource = source;
		this.source = validateSource(source);
	}

	public String getSource()
	{
		return calledSource;
	}
	
    /**
     * validates source, if valid then return FileName, byte[] OR PDFDocWrapper
     */
	private Object validateSource(String source)
    { 
		// Each source validation starts a fresh PDFDocOperation, which the MERGE branch later
		// uses.
		pdfOperation = new PDFDocOperation();
        // A page-scope variable with this name takes precedence over a file path. Only byte[] and
        // PDFDocWrapper values are accepted; a variable of any other type throws.
        Object value = pageContext.findAttribute(source);
        if(value != null){
            if(value instanceof byte[]){
                pdfOperation.getPdfDocHandler().removeBackground = true;
                return value;
            }
            else
                if(value instanceof PDFDocWrapper)
                    return value;
            throw new EmptyAttributeException("source", "CFPDFPARAM");
        }
        String filename = source.trim();
        // A relative path is turned into a full path against the page context before the existence
        // check. A missing file or a directory throws PDFFileNotFoundException.
        filename = Utils.getFileFullPath(filename, pageContext, true);
		File tempFile = VFSFileFactory.getFileObject(filename);
		if (!(tempFile.exists()) || tempFile.isDirectory())
		{
			throw new PDFFileNotFoundException("source", filename, "CFPDFPARAM");
		}
		else
			return filename;
	}
	

	public String getPages()
	{
		return pages;
	}
	
	public void setPages(String pages)
	{
		// The value is trimmed before the empty check, so whitespace-only input counts as empty; a
		// null argument throws NullPointerException at the trim call.
		pages = pages.trim();
		if ("".equals(pages))
			throw new EmptyAttributeException("pages","CFPDFPARAM");
		else
			this.pages = pages;
	}
	
	public void setPassword(String password)
	{
		if (password == null || "".equals(password.trim())) {
			throw new EmptyAttributeException("password", "CFPDFPARAM");
		}
		this.password = password;
	}
	
	/**
	 * Matches the name case-insensitively against fourteen fixed stamp names and stores the
	 * canonical spelling, e.g. " topsecret " becomes "TopSecret". An unknown name throws
	 * IconNameException, and null or blank throws EmptyAttributeException.
	 */
	public void setIconName(String icon)
	{
		if(icon != null &&  !"".equals(icon.trim())) {
			icon = icon.trim();
			if(icon.equalsIgnoreCase("Approved")){
				this.iconName = "Approved";
			}else if(icon.equalsIgnoreCase("Draft")){
				this.iconName = "Draft";
			}else if(icon.equalsIgnoreCase("Experimental")){
				this.iconName = "Experimental";
			}else if(icon.equalsIgnoreCase("NotApproved")){
				this.iconName = "NotApproved";
			}else if(icon.equalsIgnoreCase("AsIs")){
				this.iconName = "AsIs";
			}else if(icon.equalsIgnoreCase("Sold")){
				this.iconName = "Sold";
			}else if(icon.equalsIgnoreCase("Final")){
				this.iconName = "Final";
			}else if(icon.equalsIgnoreCase("Confidential")){
				this.iconName = "Confidential";
			}else if(icon.equalsIgnoreCase("NotForPublicRelease")){
				this.iconName = "NotForPublicRelease";
			}else if(icon.equalsIgnoreCase("Expired")){
				this.iconName = "Expired";
			}else if(icon.equalsIgnoreCase("Departmental")){
				this.iconName = "Departmental";
			}else if(icon.equalsIgnoreCase("ForComment")){
				this.iconName = "ForComment";
			}else if(icon.equalsIgnoreCase("TopSecret")){
				this.iconName = "TopSecret";
			}
			else if(icon.equalsIgnoreCase("ForPublicRelease")){
				this.iconName = "ForPublicRelease";
			}else {
				throw new IconNameException();
			}
		}else{
			throw new EmptyAttributeException("iconName", "CFPDFPARAM");
		}
	}
	
	/**
	 * The note is stored as the stamp content, so an empty value is reported under the attribute
	 * name "content".
	 */
	public void setNote(String note)
	{
		if(note == null || "".equals(note.trim())) {
			throw new EmptyAttributeException("content", "CFPDFPARAM");
		}else {
			this.content = note;
		}
	}

	/** Getter/Setter methods for inDocument Metadata processing**/
	
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setDescription(String description)
	{
		if(description == null || "".equals(description.trim())) {
			throw new EmptyAttributeException("description", "CFPDFPARAM");
		}else {
			this.description = description;
		}
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setMimetype(String mimetype)
	{
		if(mimetype == null || "".equals(mimetype.trim())) {
			throw new EmptyAttributeException("mimetype", "CFPDFPARAM");
		}else {
			this.mimetype = mimetype;
		}
	}
	
	public String getMimetype()
	{
		return mimetype;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	public String getEncoding()
	{
		return encoding;
	}

	
	public java.util.List getWordstoredact()
	{
		return wordstoredact;
	}
	
	public void setWordstoredact(Object wordstoredact)
	 {
		 // Only a non-empty runtime Array is accepted; null, any other type or an empty array
		 // throws EmptyAttributeException.
		 if(wordstoredact != null && wordstoredact instanceof Array) {
		   Array wordstoredactArray = (Array)wordstoredact;
	       if (wordstoredactArray.isEmpty()) {
	           throw new EmptyAttributeException("WORDSTOREDACT", "CFPDFPARAM");
	       }else{
		    this.wordstoredact = wordstoredactArray;
	       }

		 }else{
			throw new EmptyAttributeException("WORDSTOREDACT", "CFPDFPARAM");
		 }
}

	public boolean isIgnorecase()
	{
		return ignorecase;
	}
	
	public void setIgnorecase(boolean ignorecase)
	{
	    this.ignorecase = ignorecase;
	}

	public int[][] getCoordinates()
	{
		return coordinate;
	}
	
	/**
	 * Requires exactly four comma-separated integers: "10, 20,300,400" stores {10,20,300,400} in
	 * row 0. Three or five parts, or a part such as "1.5", throw EmptyAttributeException.
	 */
	public void setCoordinates(String coordinates)
	{
		coordinates = coordinates.trim();
		if(coordinates.length() == 0)
			throw new EmptyAttributeException("COORDINATE", "CFPDFPARAM");	
		
		// The position restarts at 0 on each call, so a second call overwrites row 0 and
		// posCoordinate ends at 1.
		posCoordinate = 0;
		int k = 0;
		
		String[] parts = coordinates.split(",");
		int[] values = new int[4];
		int tempCount = 0;
		
		if(parts.length != 4)
			throw new EmptyAttributeException("COORDINATE", "CFPDFPARAM");	
	
		try{
			for ( k = 0; k < parts.length; k++)
				values[tempCount++] = Integer.parseInt(parts[k].trim());
		}catch(java.lang.NumberFormatException nfe){
			throw new EmptyAttributeException("COORDINATE", "CFPDFPARAM");
		}
		
		coordinate[posCoordinate] = values;
		posCoordinate++;
	}

	
	/**
	 * Nothing is done at the end tag; all work happens in doStartTag, which skips the body.
	 */
	public int doEndTag() throws JspException
	{
		return EVAL_PAGE;
	}
	
	public int doStartTag() throws JspException
	{
		// This child tag is accepted only under the MERGE, REDACT, ADDSTAMP and ADDATTACHMENTS
		// actions; any other parent action throws PDFMissingParentTagException.
		if (! ("MERGE".equalsIgnoreCase(pdfTag.getAction()) || "REDACT".equalsIgnoreCase(pdfTag.getAction()) ||
				"ADDSTAMP".equalsIgnoreCase(pdfTag.getAction()) || "ADDATTACHMENTS".equalsIgnoreCase(pdfTag.getAction())) )
		{
			throw new PDFMissingParentTagException();
		}
		
		if ("MERGE".equalsIgnoreCase(pdfTag.getAction())) 
		{
			// For MERGE the documents come from the child tags, so the parent must give neither
			// source nor directory. The parent also needs a name or a destination to receive the
			// result.
			if (source == null)
				throw new PDFMissingSourceAttribute("source", "MERGE");
			if (pdfTag.getSource() != null)
				throw new PDFNoSourceException("source", "MERGE");
			if (pdfTag.getDirectory() != null)
				throw new PDFNoDirectoryException("directory", "MERGE");
			if ((pdfTag.getName() == null) && (pdfTag.getDestination() == null))
				throw new PDFNameDestinationException("NAME", "destination", "MERGE");
			// Without a portfolio, each param merges its source straight into the parent's current
			// document and stores the result back. Successive params therefore append in tag
			// order.
			if (!pdfTag.isPortfolio()) {
				if (args != null)
					throw new PDFInvalidArgException();
				PDFDocument pdfDocument = pdfOperation.merge(pdfTag.getPdfdoc(), source, password, pages, pdfTag.isKeepBookmark(), true);
				pdfTag.setPdfdoc(pdfDocument);
			} else {
				// Portfolio entries take whole files, so a pages attribute is rejected here.
				if (pages != null)
					throw new PDFInvalidPageException();
				PDFDocWrapper pdfDoc;
				// A file path not ending in "pdf" is wrapped as is. Other sources are read into a
				// document first, and the entry name gets ".pdf" appended when missing, e.g.
				// "report" becomes "report.pdf".
				if ((source instanceof String) && (!((String)source).endsWith("pdf")))
				{
					pdfDoc = new PDFDocWrapper(source, password, null, args, calledSource);
				} else {
					if (!calledSource.endsWith(".pdf"))
						calledSource += ".pdf";				
					pdfDoc = new PDFDocWrapper(pdfOperation.read(password,source), password, null, args, calledSource);
				}
				pdfTag.addToPortfolio(pdfDoc);
			}
		}	
		else if ("REDACT".equalsIgnoreCase(pdfTag.getAction())) 
		{
			pdfOperation = new PDFDocOperation();
			if ((pdfTag.getName() == null) && (pdfTag.getDestination() == null))
				throw new PDFNameDestinationException("NAME", "destination", "REDACT");
			// REDACT needs pages. The coordinates, words, case flag and position count go into a
			// PDFParamInfo that the parent collects, one per param tag.
			if ((pages == null) || (pages.isEmpty()))
				throw new MissingAttributeException("pages", "CFPDFPARAM", "REDACT");
			
			if(pages != null){
				PDFParamInfo pdfParamInfo = new PDFParamInfo(); 
				pdfParamInfo.setCoordinate(this.getCoordinates());
				pdfParamInfo.setPages(this.getPages());
				pdfParamInfo.setWordstoredact(this.getWordstoredact());
				pdfParamInfo.setIgnorecase(this.isIgnorecase());
				pdfParamInfo.setPosCoordinate(posCoordinate);				
				pdfTag.addParamtagsInfo(pdfParamInfo);  
			}
		}
		else if ("ADDATTACHMENTS".equalsIgnoreCase(pdfTag.getAction()))
		{
			if ((pdfTag.getName() == null) && (pdfTag.getDestination() == null))
				throw new PDFNameDestinationException("NAME", "destination", "ADDATTACHMENTS");
			if (source == null)
				throw new MissingAttributeException("source", "CFPDFPARAM", "ADDATTACHMENTS");

			// The attachment receives the raw source name from getSource, not the resolved path or
			// variable value.
			AttachmentObject pdfAttachObject = new AttachmentObject(this.getFilename(),this.getMimetype(),this.getEncoding(),this.getDescription(),this.getSource());
			pdfTag.getList().add(pdfAttachObject);
		
		}
		else
		{	
			pdfOperation = new PDFDocOperation();
			if ((pdfTag.getName() == null) && (pdfTag.getDestination() == null))
				throw new PDFNameDestinationException("NAME", "destination", "ADDSTAMP");
			if ((coordinate == null))
				throw new MissingAttributeException("COORDINATE", "CFPDFPARAM", "ADDSTAMP");
			if ((iconName == null) || (iconName.isEmpty()))
				throw new MissingAttributeException("ICONNAME", "CFPDFPARAM", "ADDSTAMP");
			if ((pages == null) || (pages.isEmpty()))
				throw new MissingAttributeException("pages", "CFPDFPARAM", "ADDSTAMP");
			try {
				// With no destination, a temporary PDF file becomes the destination, so addStamp
				// always has a file to write.
				if(pdfTag.getDestination() == null)
				{
					File tempFile = File.createTempFile("tmp", ".pdf");				
					pdfTag.setDestination(tempFile.getAbsolutePath());
				}
				pdfOperation.addStamp(pdfTag.getDestination(), pdfTag.getSource(), pdfTag.getPassword(), pages, coordinate,iconName,content,posCoordinate,pdfTag.getRotation(),pdfTag.getOpacity());
				// Pointing the parent's source at the stamped output lets a following ADDSTAMP
				// param stamp on top of this result.
				pdfTag.setSource(pdfTag.getDestination());
			}
			catch(IOException e){
				throw new JspException(e);
			}		
		}
		return SKIP_BODY;
	}
	
	public void release()
	{
		source = null;
		pages = null;
		password = null;
		pdfTag = null;
		args = null;
		calledName = null;
		pdfOperation = null;
		ignorecase = false;
		wordstoredact = null;
		// Restores the five-row default, so a reused tag instance starts without earlier
		// coordinates.
		coordinate = new int[][]{ {0}, {0}, {0}, {0}, {0} };	
		
		super.release();
	}
	
	/**
	 * Carries the attribute and tag name for a value that was empty or malformed. tagname defaults
	 * to CFPDF, but each use in this class passes CFPDFPARAM.
	 */
	public class EmptyAttributeException extends PDFDocException
	{
		public String attrName = null, tagname = "CFPDF";
		
		public EmptyAttributeException(String attrName, String tagname)
		{
			this.attrName = attrName;
			this.tagname = tagname;
		}
	}
	
	public class MissingAttributeException extends PDFDocException
	   {
	       public String attrName = null, tagname = "CFPDF", action = null;
	       public MissingAttributeException(String attrName, String tagname, String action)
	       {
	           this.attrName = attrName;
	           this.tagname = tagname;
	           this.action = action;
	       }
	   }	
	
	public class PDFMissingParentTagException extends PDFDocException
	{
		public String action = "merge";
	}
	
	public class PDFNoSourceException extends PDFDocException
	{
		public String attrName = null;
		public String actionName = null;
		
		public PDFNoSourceException(String  attrName, String action)
		{
			this.attrName = attrName;
			this.actionName = action;
		}
	}
	
	public class PDFMissingSourceAttribute extends PDFDocException
	{
		public String attrName = null;
		public String actionName  = null;
		
		public PDFMissingSourceAttribute(String attrName, String actionName)
		{
			this.attrName = attrName;
			this.actionName = actionName;
		}
	}
	
	public class PDFNoDirectoryException extends PDFDocException
	{
		public String attrName = null;
		public String actionName = null;
		
		public PDFNoDirectoryException(String attrName, String actionName)
		{
			this.attrName = attrName;
			this.actionName  = actionName;
		}
	}	
	
	/**
	 * Raised when the parent has neither name nor destination; it names both attributes and the
	 * action.
	 */
	public class PDFNameDestinationException extends PDFDocException
	{
		public String attrName1 = null, attrName2 = null;
		public String actionName  = null;
		
		public PDFNameDestinationException(String attrName1, String attrName2, String actionName)
		{
			this.attrName1 = attrName1;
			this.attrName2 = attrName2;
			this.actionName = actionName;
		}
	}
	
	public class PDFCoordinateException extends PDFDocException
	{
		public PDFCoordinateException()
		{
		}		
		
	}
	
	public class IconNameException extends PDFDocException
	{
		public IconNameException()
		{
		}
	}
	
	public class PDFInvalidPageException extends PDFDocException
	{
	}
	
	public class PDFInvalidArgException extends PDFDocException
	{
	}


}
