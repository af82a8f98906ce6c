/*
 * Turns HTML into a PDF, taking either the tag body or a src URL or file, and delivers it to a
 * destination file, a page variable or the HTTP response. Attribute setters check and store
 * values. doStartTag checks how the values combine, converts cm to inches and prepares the layout,
 * margins and watermark flag. doAfterBody captures the body, and doEndTag runs the conversion and
 * the output. The conversion picks a PDF service manager, sends it an XML request and retries once
 * on a retry or re-register error. It then reopens the returned bytes to add headers, footers, a
 * watermark and encryption. A static one-permit semaphore makes conversions run one at a time
 * under a standard license.
 */
package coldfusion.tagext.lang;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.DocumentScope;
import coldfusion.document.PDFgServiceManagerHelper;
import coldfusion.document.webkit.DocumentInvalidEncryptionStrengthWebkit;
import coldfusion.document.webkit.DocumentProtectionException;
import coldfusion.document.webkit.DocumentSettingsWebkit;
import coldfusion.document.webkit.HeaderFooterObject;
import coldfusion.document.webkit.HtmlToPdfMargin;
import coldfusion.document.webkit.HtmlToPdfPageLayout;
import coldfusion.document.webkit.HttpPDFRequestHandler;
import coldfusion.document.webkit.PDFgErrorHandler;
import coldfusion.document.webkit.PDFgRequestUtil;
import coldfusion.document.webkit.PDFgServiceManager;
import coldfusion.document.webkit.PDFgServiceRequestCreator;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.log.CFLogs;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.util.Semaphore;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.http.HttpFileObject;
import org.apache.commons.vfs2.provider.url.UrlFileObject;

/**
 * @cf.tag 
 *  <p>Generates a PDF document from HTML content or a Web page.</p>
 *  
 */

public class HtmlToPdfTag extends GenericTag implements BodyTag {
   private static final long serialVersionUID = 1L;
   /**
    * Permission object returned by getPermission; it is shared by every instance and named after
    * the tag.
    */
   private static final GenericTagPermission tp = new GenericTagPermission("cfhtmltopdf");
   private String saveAsName;
   private String source;
   /**
    * setSource fills either srcUrl or sourceFile on each call, never both, depending on whether
    * the value resolves to a URL or to an existing absolute local file.
    */
   private URL srcUrl;
   private File sourceFile;    
   private String destination = null;
   private boolean overwrite = false;
   private String name = null;
   private String orientation = "portrait";
   private String pagetype = "LETTER";
   /**
    * Given in the unit attribute, and only read when pagetype is CUSTOM; setupSizeMargins converts
    * it to inches in place.
    */
   private double pagewidth;
   private double pageheight;
   private String unit = "in";
   /**
    * -1 marks a margin that was not given; setupSizeMargins skips the cm conversion for -1 so the
    * marker reaches HtmlToPdfMargin unchanged.
    */
   private double margintop = -1d;
   private double marginbottom = -1d;
   private double marginleft = -1d;
   private double marginright = -1d;
   private String encryption = "None";
   private String ownerpassword = null;
   private String userpassword  = null;
   private String permissions  = null;
   private URL baseurl = null;
   private String content = null;
   /**
    * Holds the generated PDF bytes, from the service or read back from destination;
    * savePDFDocumentObj replaces its contents with the post-processed document.
    */
   private ByteArrayOutputStream byteOut  = null;
   private HtmlToPdfMargin margin = new HtmlToPdfMargin();
   private HtmlToPdfPageLayout pagelayout = new HtmlToPdfPageLayout();
   /**
    * Set once setHeader or setFooter is called, even with null; it is one of the triggers for
    * reopening the PDF in applyExtraAttributesForWebkit.
    */
   private boolean bHaveHF = false;
   private HeaderFooterObject header = null;
   private HeaderFooterObject footer = null;
   /**
    * Records that this instance holds the taskwaiter permit, so the finally block in convertToPDF
    * releases only a permit it actually took.
    */
   private boolean bSingleThreadInUse = false;
   /**
    * One permit shared by all instances: under a standard license, a second concurrent conversion
    * blocks in acquire until the first releases.
    */
   private static Semaphore taskwaiter = new Semaphore(1);
   /**
    * When true, conversion must use a local service manager, and the base URL becomes the template
    * path instead of the request URL.
    */
   private boolean hasAbsoluteFile = false;
   /**
    * Set by any accepted encryption value, "None" included; addProtectionAttributes uses it to
    * default permissions to "None".
    */
   private boolean encryptionSet = false;
   private boolean addWaterMark = false;
   /**
    * Pre-scaled copy for letter-size pages; the original below is kept unscaled so other page
    * sizes can be resized from it without losing quality twice.
    */
   private static  coldfusion.image.Image waterMarkImageObj = null;
   private static  coldfusion.image.Image waterMarkImageObjOrig = null;
   
   /**
    * Loads the watermark image only under a developer license. If ImageIO finds no reader, or
    * reading throws IOException, both static images stay null and addWatermark later raises
    * HtmlToPdfInvalidWaterMarkFileException.
    */
   public static void setupWaterMarkImage(){
	   if(ServiceFactory.getLicenseService().isDeveloper() ){
	   File waterMarkImageFile = getWaterMarkImage();
	   if(waterMarkImageFile != null){
			BufferedImage img = null;
		    try {
					img = ImageIO.read(waterMarkImageFile);
					if (img != null) {
						waterMarkImageObjOrig = new coldfusion.image.Image(img);
						waterMarkImageObj = new coldfusion.image.Image(waterMarkImageObjOrig);
						// 612 x 792 equals 8.5 x 11 inches at 72 points per inch, the size
						// addWatermark expects when it reuses this copy for a letter page.
						waterMarkImageObj.resize(String.valueOf(612.0), String.valueOf(792.0),"highestPerformance");
					}
			} catch (IOException e) {
				CFLogs.SERVER_LOG.error(e);
			}
		}
	  }
   }
   
   /**
	 * Marks the source as an absolute file.
	 */
   public void enableHasAbsoluteFile(){
	   // Same effect as setSource choosing a local file: handlePDFgConversionRequest then asks for
	   // a local service manager.
	   this.hasAbsoluteFile = true;
   }
   
   /**
    * @return Returns the pagelayout.
    */
   protected HtmlToPdfPageLayout getPagelayout() {
	  return pagelayout;
   }

   @Override
   protected Permission getPermission() {
      return tp;
   }
   
   public String getDestination() {
      return destination;
   }
   
   /**
    * The path and file name into which the generated PDF document is written. 
    *
    * @cf.attributename name="destination"
    *
    * @cf.attributedescription The path and file name into which the generated PDF document 
    * is written.
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributevalues values="path"
    */
   public void setDestination(String destination) {
      // Stored as the full path from Utils.getFileFullPath for this page context; the existence
      // check, the FilePermission check and the output stream all use this stored form.
      this.destination = Utils.getFileFullPath(destination, pageContext, true);
   }
   
   public boolean isOverwrite() {
      return overwrite;
   }
   
   /**
    * Indicates whether to overwrite the specified destination 
    * file if it exists.
    *
    * @cf.attributename name="overwrite"
    *
    * @cf.attributedescription Optional. 
    * 
    * Indicates whether to overwrite the specified destination 
    * file if it exists.
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributedefaultvalue value="FALSE"
    * 
    * @cf.attributevalues values="TRUE,FALSE"
    */
   public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
   }
   
   public String getName() {
      return name;
   }
   
   /**
    * The name of the variable to which to assign the generated
    * PDF document in binary format.
    *
    * @cf.attributename name="name"
    *
    * @cf.attributedescription The name of the variable to which to assign the 
    * generated PDF document in binary format.
    * 
    * @cf.attributevalues  values="string"
    */
   public void setName(String name) {
      this.name = name;
   }
      
   public String getPagetype() {
      return pagetype;
   }
   
   /**
    * The size of the page to use. If you use CUSTOM, you must also specify
    * a pagewidth and a pageheight.
    *
    * @cf.attributename name="pagetype"
    * 
    * @cf.attributedefaultvalue value="letter"
    *
    * @cf.attributedescription Optional. The size of the page to use. If you
    * use CUSTOM, you must also specify a pagewidth and a
    * pageheight.
    *
    * @cf.attributeRequired required="no"
    */
   public void setPagetype(String pagetype) {
      // The field is set before the layout checks the value, so a rejected type stays in the
      // field; the IllegalArgumentException from the layout is turned into the tag's own exception
      // carrying the value.
      this.pagetype = pagetype;
      try { 
         pagelayout.setPagetype(pagetype);
      } catch(IllegalArgumentException e) { 
         throw new HtmlToPdfInvalidPageTypeException(pagetype);
      }
   }
   public double getPagewidth() {
      return pagewidth;
   }
   
   /**
    * The width of the page to use, in the unit given by the unit attribute.
    * This attribute is ignored when pagetype has any value other than CUSTOM.
    *
    * @cf.attributename name="pagewidth"
    * 
    * @cf.attributedescription Optional, required for CUSTOM pagetype.
    *
    * @cf.attributeRequired required="no"
    */
   public void setPagewidth(double pagewidth) {
      // No range check here: zero and the 2-inch minimum are checked in setupSizeMargins, and only
      // for CUSTOM.
      this.pagewidth = pagewidth;
   }
   
   public double getPageheight() {
      return pageheight;
   }
   
   
   /**
    * The height of the page to use, in the unit given by the unit attribute.
    * This attribute is ignored when the pagetype has any value other than CUSTOM.
    *
    * @cf.attributename name="pageheight"
    * 
    * @cf.attributedescription Optional, required with CUSTOM pagetype.
    *
    * @cf.attributeRequired required="no"
    */
   public void setPageheight(double pageheight) {
      this.pageheight = pageheight;
   }
   
   public String getOrientation() {
      return orientation;
   }
   
   /**
    * The page orientation: either portrait, the default, or landscape.
    *
    * @cf.attributename name="orientation"
    * 
    * @cf.attributedefaultvalue value="portrait"
    * 
    * @cf.attributedescription Optional.  The page orientation: either portrait, the default, or landscape.
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributevalues values="portrait,landscape"
    */
   public void setOrientation(String orientation) {
      // Matched ignoring case and stored in lowercase, so "LANDSCAPE" becomes "landscape" before
      // it reaches the page layout.
      if (orientation.equalsIgnoreCase("landscape")) {
         this.orientation = "landscape";
      } else if (orientation.equalsIgnoreCase("portrait")) {
         this.orientation = "portrait";
      } else {
         throw new HtmlToPdfInvalidOrientationException(orientation);
      }
      
      pagelayout.setOrientation(this.orientation);
   }
   
   public double getMargintop() {
      return margintop;
   }
   
   /**
    * The top margin size of the PDF document, in the unit given by the
    * unit attribute.
    * 
    * @cf.attributename name="margintop"
    * 
    * @cf.attributedescription The top margin size of the PDF document.
    *
    * @cf.attributeRequired required="no"
    */
   public void setMargintop(double margintop) {
      // Stored raw in the unit attribute's unit; doStartTag converts it after all attributes are
      // known, because unit may be set after the margins.
      this.margintop = margintop;
   }

   
   public double getMarginbottom() {
      return marginbottom;
   }
   
   /**
    * The bottom margin size of the PDF document, in the unit given by the
    * unit attribute.
    * 
    * @cf.attributename name="marginbottom"
    * 
    * @cf.attributedescription The bottom margin size of the PDF document.
    *
    * @cf.attributeRequired required="no"
    */
   public void setMarginbottom(double marginbottom) {
      this.marginbottom = marginbottom;
   }
   public double getMarginleft() {
      return marginleft;
   }
   
   /**
    * The left margin size of the generated PDF document, in the unit given
    * by the unit attribute.
    *
    * @cf.attributename name="marginleft"
    * 
    * @cf.attributedescription The left margin size of the generated PDF document.
    *
    * @cf.attributeRequired required="no"
    */
   public void setMarginleft(double marginleft) {
      this.marginleft = marginleft;
   }
   public double getMarginright() {
      return marginright;
   }
   
   /**
    * The right margin size of the generated PDF document, in the unit given
    * by the unit attribute.
    *
    * @cf.attributename name="marginright"
    * 
    * @cf.attributedescription The right margin size of the generated PDF document.
    *
    * @cf.attributeRequired required="no"
    */
   public void setMarginright(double marginright) {
      this.marginright = marginright;
   }

   public String getUnit() {
      return unit;
   }
   
   /**
    * Units for page width, height, and margins. Either inches, the default, or centimeters.
    *
    * @cf.attributename name="unit"
    * 
    * @cf.attributedefaultvalue value="in"
    * 
    * @cf.attributedescription Optional. Units for page width, height, and margins
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributevalues values="in,cm"
    */
	public void setUnit(String unit) {
		// Accepted ignoring case but stored as given, for example "CM"; setupSizeMargins also
		// compares ignoring case, so "CM" still triggers the conversion.
		if (unit.equalsIgnoreCase("in") || (unit.equalsIgnoreCase("cm")) ) {
			this.unit = unit;
		} else {
			throw new HtmlToPdfInvalidUnitException(unit);
		}
	}
   
   public String getEncryption() {
      return encryption;
   }
   /**
    * The strength of encryption to use. The default is None for no 
    * security.
    *
    * @cf.attributename name="encryption"
    * 
    * @cf.attributedefaultvalue value="none"
    * 
    * @cf.attributedescription Optional. The strength of encryption to use.
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributevalues values="RC4_40,RC4_128,RC4_128M,AES_128,None"
    */
	public void setEncryption(String encryption) {
		// Accepts exactly one of five names, ignoring case; "None" is valid and still marks
		// encryption as set.
		if (!(encryption.equalsIgnoreCase("RC4_40")
				|| encryption.equalsIgnoreCase("RC4_128")
				|| encryption.equalsIgnoreCase("RC4_128M")
				|| encryption.equalsIgnoreCase("AES_128") 
				|| encryption.equalsIgnoreCase("None"))) {
			throw new DocumentInvalidEncryptionStrengthWebkit(encryption);
		}
		this.encryption = encryption.trim();
		this.encryptionSet = true;
	}

	/**
	 * Checked in doStartTag: it must not equal the user password, and it needs an encryption value
	 * other than None.
	 */
	public void setOwnerpassword(String ownerpassword) {
		this.ownerpassword = ownerpassword;
	}
   
	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}
	
   public String getPermissions() {
      return permissions;
   }
   
   /**
    * The actions permitted if a user password is supplied, as a list
    * separated by commas. 'None' indicates no permissions.
    *
    * @cf.attributename name="permissions"
    * 
    * @cf.attributedescription Optional.
    * 
    * The actions permitted if a user password is supplied,
    * as a list separated by commas.
    * 'None' indicates no permissions.
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributevalues values="None, AllowPrinting, AllowModifyContents, AllowCopy, AllowModifyAnnotations, AllowFillIn, AllowScreenReaders, AllowAssembly, AllowDegradedPrinting, AllowSecure, All"
    */
   public void setPermissions(String permissions) {
      // Blank or whitespace-only lists are rejected outright; the raw string is kept and later
      // given to the security handler unchanged.
      this.permissions = permissions;
      if (permissions == null || permissions.trim().length() == 0)
         throw new HtmlToPdfInvalidEncryptionPermission(permissions);

      // Entries are split on commas and trimmed, so "AllowPrinting, AllowCopy" passes, while
      // "AllowCopy,,AllowPrinting" fails because the empty middle entry matches no name.
      String[] permArr = permissions.split(",");
      for (int i = 0; i < permArr.length; i++) {
         String perm = permArr[i].trim();
         if(!(
        		 perm.equalsIgnoreCase("AllowPrinting") ||
        		 perm.equalsIgnoreCase("AllowModifyContents") ||
        		 perm.equalsIgnoreCase("AllowCopy") ||
        		 perm.equalsIgnoreCase("AllowModifyAnnotations") ||
        		 perm.equalsIgnoreCase("AllowFillIn") ||
        		 perm.equalsIgnoreCase("AllowAssembly") ||
        		 perm.equalsIgnoreCase("AllowScreenReaders") ||
        		 perm.equalsIgnoreCase("AllowDegradedPrinting") ||
        		 perm.equalsIgnoreCase("All") ||
        		 perm.equalsIgnoreCase("None") ||
        		 perm.equalsIgnoreCase("AllowSecure")))
         {
        	 throw new HtmlToPdfInvalidEncryptionPermission(permissions);
         }
      }
   }
   
   public String getSaveAsName() {
       return saveAsName;
   }
   
   /**
    *    The filename to suggest to the browser.
    *
    * @cf.attributename name="saveasname"
    * 
    * @cf.attributedescription Optional. The filename to suggest to the browser.
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributevalues values="A filename."
    */
   public void setSaveAsName(String saveAsName) {
       this.saveAsName = saveAsName;
   }

   /**
    * A URL or file to convert to PDF format. A value starting with "www."
    * is treated as an http URL.
    * 
    * @cf.attributename name="src"
    * 
    * @cf.attributedescription Optional, required if the tag has no body content.
    *
    * @cf.attributeRequired required="no"
    * 
    * @cf.attributevalues values="url"
    */
   public void setSource(String source){
       // A null or blank src is rejected before any lookup; the trimmed value is used from here
       // on.
       if(source == null || source.trim().length() == 0){
           throw new HtmlToPdfInvalidSrcException(source);
       }
       source = source.trim();
       File f = VFSFileFactory.getFileObject(source);
       /**
        * Use a URL unless the source is an existing absolute local file.
        */
       if (isURL(f) || (!f.isAbsolute() || !f.exists())) {
	       try {
	    	   // resolveURL throws HtmlToPdfInvalidSrcException when the target maps into the
	    	   // application but the file is missing. On '/' separator systems both catches fall
	    	   // back to an existing absolute file; otherwise the src is rejected.
	    	   srcUrl = new URL(resolveURL(source));
	       }catch(HtmlToPdfInvalidSrcException ex){
	    	   // if PATH separator is unix then check file existence and initialize source attribute.
	    	   if ((File.separatorChar != '/') || (!f.isAbsolute() || !f.exists())) {
	    		   throw new HtmlToPdfInvalidSrcException(source);
	    	   }
	    	   hasAbsoluteFile = true;
	    	   sourceFile = f;		   
	       }catch(MalformedURLException ex){
	    	   // if PATH separator is unix then check file existence and initialize source attribute.
	    	   if ((File.separatorChar != '/') || (!f.isAbsolute() || !f.exists())) {
	    		   throw new HtmlToPdfInvalidSrcException(source);
	    	   }
	    	   hasAbsoluteFile = true;
	    	   sourceFile = f;
	       }
       } else {
    	   // if file source file exists then convert html to pdf 
    	   hasAbsoluteFile = true;
		   sourceFile = f;
       }
       // Kept trimmed; getSource returns this, while conversion reads srcUrl or sourceFile.
       this.source = source;
   }
   
   /**
    * True only for a VFile whose VFS object is an HTTP or generic URL object; a plain File always
    * gives false.
    */
   private boolean isURL(File f) {
	    boolean isHttpFileObject = false;
	   	if (f instanceof VFile) {
	           FileObject fo = ((VFile) f).getFileObject();
	           return (fo instanceof HttpFileObject || (fo instanceof UrlFileObject));
	   	}
	   	return isHttpFileObject;
	}

   public String getSource(){
	   return this.source;
   }
   
   /**
    * Synchronized on the tag instance, as are the matching getters and isHaveHF, so a header or
    * footer set from another thread is seen together with the flag.
    */
   public synchronized void setHeader(HeaderFooterObject header){
	   if(!bHaveHF){
		   bHaveHF = true;
	   }
	   this.header = header;
   }
   
   public synchronized void setFooter(HeaderFooterObject footer){
	   if(!bHaveHF){
		   bHaveHF = true;
	   }
	   this.footer = footer;
   }
   
   public synchronized boolean isHaveHF() {
	   return bHaveHF;
   }

   /**
    * Computed once and cached until cleanup. A DummyHttpServletRequest has no real URL, so the
    * translated file path becomes a file: URL; otherwise the full request URL is used.
    */
   public URL getBaseURL() throws MalformedURLException {
      if (this.baseurl == null) {
    	  String url = "";
    	  if (request instanceof DummyHttpServletRequest) {
    		  url = request.getPathTranslated();
    		  baseurl = new File(url).toURI().toURL();
    		  
    	  }else {
    		  url = request.getRequestURL().toString();
    		  baseurl = new URL(url);    		  
    	  }
      }
      return this.baseurl;
   }
   
   /**
    * @return the value of the header attribute set on the tag
    */
   public synchronized HeaderFooterObject getHeader(){
	   return header;
   }
   
   /**
    * @return the value of the footer attribute set on the tag
    */
   public synchronized HeaderFooterObject getFooter(){
	   return footer;
   }

   public HtmlToPdfMargin getMargin(){
       return this.margin;
   }

   /**
    * Resolves src against the URL of the current request. A src starting
    * with "www." gets an "http://" prefix.
    */
   private  String resolveURL(String src){
        // Resolves src relative to the current request and the application context. It returns src
        // unchanged when resolution gives null or the base URL is malformed, and the caller then
        // builds the URL from the raw value.
        ResolvePage rp = new ResolvePage();
        String parentUrl = null;
        String baseUrlStr = null;
        String actualBaseUrl, contextUrl;
        String resolvedUrl;
        try{
            baseUrlStr  = getBaseURL().toString(); // will return a file URL if request object is dummy
            parentUrl = rp.prepareUrl(baseUrlStr);
            actualBaseUrl = rp.baseUrl(baseUrlStr);
            // The context URL is the base part of the request URL plus the context path; any
            // resolved URL with this prefix belongs to the running application.
            contextUrl = actualBaseUrl  + request.getContextPath();
            resolvedUrl = rp.resolveUrl(src, parentUrl, contextUrl);
            if( resolvedUrl == null ){
            	return src;
            }
            /**
             * if resolved url is starts with context url then clipp off url part and 
             * find its file path and check whether file is exists or not.
             */
            if(resolvedUrl.startsWith(contextUrl)){
            	String uriStr = resolvedUrl.substring(contextUrl.length(),resolvedUrl.length());
            	String path = application.getRealPath(uriStr);
            	File f = VFSFileFactory.getFileObject(path);
            	 if (f.isAbsolute() && !f.exists()) {
     		    	throw new HtmlToPdfInvalidSrcException(src);
     		    }
            } else if(src.toLowerCase().startsWith("www.")) {
            	resolvedUrl = "http://" + src;
            }
        } catch (MalformedURLException e) {
            return  src;
        }
            
        return resolvedUrl;
  }

   @Override
   public int doStartTag() throws HtmlToPdfTagException {
   	   onTagStart();
   	   // license check
   	   FeatureRouter.getInstance().allowFeature(EFRConstants.pdf_generation, tagNameFromClass(), null);
       // A request whose User-Agent is "contype" only gets the PDF content type and an abort, so
       // no conversion runs for such probes.
       String conttype = request.getHeader("User-Agent");
       // answer a content-type probe without generating the PDF
       if ((conttype != null) && (conttype.equalsIgnoreCase("contype"))) {
           response.setContentType("application/pdf");
           throw new AbortException();
       }
       // Walks every ancestor, not just the direct parent; finding any enclosing HtmlToPdfTag
       // rejects the nesting, and the loop stops on that ancestor so its class name goes into the
       // exception.
       boolean bHasDocParent = false;
       Tag parentTag = getParent();
       while(parentTag != null) {
    	   if (parentTag instanceof HtmlToPdfTag){    		   
    		   bHasDocParent = true;
    		   break;
    	   }
    	   parentTag = parentTag.getParent();
       }
       if (bHasDocParent)
           throw new HtmlToPdfInvalidParentTagException(parentTag.getClass().getName());
       
       // Skipped when no owner password is given; a user password alone is allowed here.
       if (ownerpassword != null && ownerpassword.equals(userpassword)) {
           throw new HtmlToPdfInvalidPasswordException();
       }
       
       // Passwords or permissions without a real encryption value cannot be applied, so they are
       // rejected rather than silently ignored.
       if( encryption.equalsIgnoreCase("None") && (userpassword != null || ownerpassword !=null || permissions!= null)){
    	   throw new HtmlToPdfMissingEncryptionAttribute();
       }
       
       // With overwrite false, an existing destination fails here before any conversion work
       // starts.
       if (destination != null && !isOverwrite()) {
           if (fileExists(destination))
               throw new HtmlToPdfFileExistsException(destination);
       }
       
       // Must run before validateMargins below, because it converts cm values to inches and fills
       // margin and pagelayout.
       setupSizeMargins();
       
       setupWatermark();
       // One DocumentScope per fContext under the key "CFHTMLTOPDF", created on first use and
       // reused by later lookups in the same context.
       DocumentScope docScope = (DocumentScope)fContext.hiddenScope.get("CFHTMLTOPDF");
       if (docScope == null){
    	   docScope = new DocumentScope();
    	   fContext.hiddenScope.put("CFHTMLTOPDF", docScope);
       }
       try{
    	   // Checks the margins against the page layout; a failure is rethrown as a tag exception
    	   // that exposes the margin and page sizes.
    	   PDFgRequestUtil.validateMargins(pagelayout,margin);
       }catch(HtmlToPdfMargin.InvalidMarginException err){
    	   throw new HtmlToPdfInvalidMarginSizeException(err);
       }
       // Buffered evaluation makes the container hand the body to doAfterBody instead of writing
       // it to the page.
       return BodyTag.EVAL_BODY_BUFFERED;
   }
   
	/**
	 * Builds the settings object for the conversion request.
	 * 
	 * @param isLocal
	 */
	private DocumentSettingsWebkit populatePDFSettingsObj(String htmlFileName,
			boolean isLocal) {

		// A local source file can only be read by a local service manager, so a remote one is
		// refused before any settings are built.
		if (hasAbsoluteFile && !isLocal) {
			throw new UnsupportedFileConversionException();
		}

		DocumentSettingsWebkit pdfSettings = new DocumentSettingsWebkit();
  
		// if the user generates PDF from the body content, the temp html file
		// gives the PageUrl and BaseURL.
		if (htmlFileName != null && htmlFileName.length() > 0) {
			PDFgRequestUtil.setTempHtmlNBaseURL(request, pdfSettings,
					htmlFileName, isLocal);
		} else if (sourceFile != null && sourceFile.exists()) {
			if (!isLocal) {
				throw new UnsupportedFileConversionException();
			}
			String absolutePath = sourceFile.getAbsolutePath();
			if (absolutePath != null) {
				String pageURL = "file:///" + absolutePath;
				pdfSettings.setPageURL(pageURL);				
			}
		} else if (srcUrl != null) {
			pdfSettings.setPageURL(srcUrl.toString());
			String baseURLForPDFg;
			try {
				baseURLForPDFg = getBaseURLForPDFg(isLocal);
				// A base URL of ".../app" becomes ".../app/" so relative links resolve inside that
				// directory; null stays null for http and https sources.
				if (baseURLForPDFg != null && !baseURLForPDFg.endsWith("/")) {
					baseURLForPDFg += "/";
				}
				pdfSettings.setBaseURL(baseURLForPDFg);
			} catch (MalformedURLException e) {
				CFLogs.SERVER_LOG.error(e);
			}

		}
		adjustHostName(isLocal, pdfSettings);
		// Only a local service writes straight to destination, after the security service confirms
		// read and write access; a remote service returns bytes instead.
		if (isLocal && destination != null) {			
			ServiceFactory.getSecurityService().checkPermission(new FilePermission(destination, "read,write"));
			pdfSettings.setOutputFile(destination);
		}
        
		pdfSettings.setOverwrite(overwrite);
		pdfSettings.setPageLayout(pagelayout);
		if(addWaterMark) {
			pdfSettings.setAddDevWatermark(true);
		}
		pdfSettings.setHeader(header);
		pdfSettings.setFooter(footer);
		return pdfSettings;
	}

	/**
	 * For remote service managers, rewrites a loopback host in the page and base URLs to this
	 * machine's address, because on the remote host loopback would name that host. If the address
	 * lookup fails, the error is logged and the remaining URLs keep their loopback names.
	 */
	private void adjustHostName(boolean isLocal,
			DocumentSettingsWebkit pdfSettings) {
		if (!isLocal) {
			try {
				String pageURL = pdfSettings.getPageURL();
				if (pageURL != null && pageURL.length() > 0) {
					String lowerCasePageURL = pageURL.toLowerCase();
					if (lowerCasePageURL.contains("localhost")) {
						pageURL = pageURL.replace("localhost", InetAddress
								.getLocalHost().getHostAddress());
					} else if (lowerCasePageURL.contains("127.0.0.1")) {
						pageURL = pageURL.replace("127.0.0.1", InetAddress
								.getLocalHost().getHostAddress());
					}
				   	pdfSettings.setPageURL(pageURL);	
				}

				String baseURL = pdfSettings.getBaseURL();
				if (baseURL != null && baseURL.length() > 0) {
					String lowerCaseBaseURL = baseURL.toLowerCase();
					if (lowerCaseBaseURL.contains("localhost")) {
						baseURL = baseURL.replace("localhost", InetAddress
								.getLocalHost().getHostAddress());
					} else if (lowerCaseBaseURL.contains("127.0.0.1")) {
						baseURL = baseURL.replace("127.0.0.1", InetAddress
								.getLocalHost().getHostAddress());
					}
					  
					pdfSettings.setBaseURL(baseURL);
				}

			} catch (UnknownHostException e) {
				CFLogs.SERVER_LOG.error(e);
			}
		}
	}

	/**
	 * http and https sources get no base URL because the page resolves its own links. An absolute
	 * file uses the template base path, a dummy request its translated path, and a normal request
	 * its URL after ResolvePage.prepareUrl.
	 */
	public String getBaseURLForPDFg(boolean isLocal) throws MalformedURLException {
		String baseurl = null;
		if (srcUrl != null
				&& (srcUrl.toString().startsWith("http:") || srcUrl
						.toString().startsWith("https:"))) {
			return baseurl;
		} else if (hasAbsoluteFile) {
			return Utils.getBaseTemplatePath(pageContext);
		} else if (request instanceof DummyHttpServletRequest) {
			baseurl = request.getPathTranslated();
		} else {
			baseurl = request.getRequestURL().toString();
			ResolvePage rp = new ResolvePage();
			baseurl = rp.prepareUrl(baseurl);
		}
		return baseurl;
	}
   
   /**
    * Converts CUSTOM sizes and margins from cm to inches in place and pushes them into the layout.
    * It runs once per tag use, since a second call would divide the same fields again.
    */
   private void setupSizeMargins() {
       boolean bInch = unit.equalsIgnoreCase("in");
       if (pagetype.equalsIgnoreCase("CUSTOM")) {
           // The zero check comes before conversion, so a missing width or height fails as
           // missing, not as too small.
           if (pageheight == 0 || pagewidth == 0)
               throw new HtmlToPdfMissingPageSizeException();
           // 21 x 29.7 cm becomes about 8.27 x 11.69 in, while 5 cm becomes about 1.97 in and
           // fails the 2-inch minimum below.
           if (!bInch) {
               pageheight /= 2.54;
               pagewidth /= 2.54;
           } 
           if (pageheight < 2)
               throw new HtmlToPdfInvalidPageSizeException(pageheight + "");
           if (pagewidth < 2)
               throw new HtmlToPdfInvalidPageSizeException(pagewidth + "");
           
           pagelayout.setPageheight(pageheight);
           pagelayout.setPagewidth(pagewidth);
       }
       if (!bInch){
    	   // A -1 marker is skipped so it stays -1; a 2.54 cm margin becomes 1.0 in.
    	   if(margintop != -1) margintop /= 2.54;
    	   if(marginbottom != -1) marginbottom /= 2.54;
    	   if(marginleft != -1) marginleft /= 2.54;
    	   if(marginright != -1) marginright /= 2.54;
       }
       margin.setTop(margintop);
       margin.setBottom(marginbottom);
       margin.setLeft(marginleft);
       margin.setRight(marginright);
       pagelayout.setMargin(margin);
   }
   
   /**
    * Reopens the generated PDF to add headers, footers, watermark and protection. Because
    * encryption starts as "None" and is never emptied, the encryption test keeps this condition
    * true on every call, so the bytes are always reopened and saved again.
    */
   private void applyExtraAttributesForWebkit(DocumentSettingsWebkit settingsObj) {
	   if (   addWaterMark 
			   || bHaveHF
			   || (encryption != null && encryption.length() > 0) 
		       || (ownerpassword != null && ownerpassword.length() > 0)
		       || (userpassword != null && userpassword.length() > 0)
		       || (permissions != null && permissions.length() > 0)) {

		   // When the local service wrote to destination instead of returning bytes, the file is
		   // read back; if that still leaves nothing, generation counts as failed.
		   if (byteOut == null) {
			   this.getByteOut();
			   if(byteOut == null){
				   throw new PDFGenerationException();
			   }
		   }
		   PDFDocOperation pdfDocOperation = new PDFDocOperation();
		   PDFDocHandler pdfDocHandler = pdfDocOperation.getPdfDocHandler();
		   try {
			   	   PDFDocument pdfDocument = PDFDocument.newInstance(new InputStreamByteReader(new ByteArrayInputStream(
						byteOut.toByteArray())), PDFOpenOptions.newInstance());
				   PDFSaveFullOptions saveFullOptions = PDFSaveFullOptions
						.newInstance();
				   // Headers and footers go on first, then the watermark, and protection is
				   // applied last through the save options, so the added content is saved under
				   // the same lock.
				   if (settingsObj != null) {
				   	  addHeaderFooter(settingsObj, pdfDocHandler,pdfDocument);
				   }
				   if (addWaterMark) {
					  addWatermark(pdfDocHandler, pdfDocument);
				   }
				   if ((encryption != null && encryption.length() > 0)
						 || (ownerpassword != null && ownerpassword.length() > 0)
						 || (userpassword != null && userpassword.length() > 0) 
						 || (permissions != null && permissions.length() > 0)) {
					  saveFullOptions = addProtectionAttributes(pdfDocHandler, pdfDocument,saveFullOptions);
				   }  
				   savePDFDocumentObj(pdfDocHandler,pdfDocument,saveFullOptions);
		   }catch (PDFInvalidDocumentException e) {
			   throw new DocumentProtectionException(e);
		   } catch (PDFIOException e) {
			   throw new DocumentProtectionException(e);
		   } catch (PDFSecurityException e) {
			   throw new DocumentProtectionException(e);
		   } catch (IOException e) {
			   throw new DocumentProtectionException(e);
		   } catch (PDFException e) {
			   throw new DocumentProtectionException(e);
		   }
	   }
   }


   /**
    * The buffer is reset before the rewrite so the output holds only the new document, not the old
    * bytes followed by the new ones.
    */
   private void savePDFDocumentObj(PDFDocHandler pdfDocHandler,PDFDocument pdfDocument,PDFSaveFullOptions saveFullOptions) throws IOException, PDFException {
	   byte[] savedBytes = pdfDocHandler.writeDocument(pdfDocument, saveFullOptions);
	   byteOut.reset();
	   byteOut.write(savedBytes);
   }

   /**
    * Places the header with its top margin and the footer with its bottom margin; the "ADDHEADER"
    * and "ADDFOOTER" keys tell the handler which edge to use.
    */
   private void addHeaderFooter(DocumentSettingsWebkit settingsObj,PDFDocHandler pdfDocHandler,PDFDocument pdfDocument) {
	try {
		HeaderFooterObject headerObj = settingsObj.getHeader();
		HeaderFooterObject footerObj = settingsObj.getFooter();
		if(headerObj != null){
			pdfDocHandler.addHFForDocument(pdfDocument,
					headerObj.getOpacity(), 
					headerObj.isShowOnPrint(), 
					headerObj.getContent(),
					headerObj.getImage(), 
					"ADDHEADER", 
					headerObj.getNumberFormat(),
					headerObj.getAlign(), 
					headerObj.getLeftMargin(), 
					headerObj.getRightMargin(), 
					headerObj.getTopMargin());
		}
		if(footerObj != null){
			pdfDocHandler.addHFForDocument(pdfDocument,
					footerObj.getOpacity(), 
					footerObj.isShowOnPrint(), 
					footerObj.getContent(),
					footerObj.getImage(), 
					"ADDFOOTER", 
					footerObj.getNumberFormat(), 
					footerObj.getAlign(), 
					footerObj.getLeftMargin(), 
					footerObj.getRightMargin(), 
					footerObj.getBottomMargin());
           }
	} catch (PDFException e) {
		throw new DocumentHeaderFooterException(e);
	}
   }

	private void addWatermark(PDFDocHandler pdfDocHandler,
			PDFDocument pdfDocument) throws PDFInvalidDocumentException,
			PDFIOException, PDFSecurityException, PDFInvalidParameterException {
			// A null image means the developer watermark file could not be loaded, so the document
			// is not produced without it.
			if( waterMarkImageObj == null){
				throw new HtmlToPdfInvalidWaterMarkFileException();
		    }           
		    try {
		    	int[] a = {0,0};
	    		// An exact 8.5 x 11 inch page reuses the pre-scaled image. Any other size scales a
	    		// fresh copy to page inches times 72; for example 8.27 x 11.69 in gives about 595
	    		// x 842 points.
	    		if (pagelayout.getPagewidth() == 8.5 && pagelayout.getPageheight() == 11.0) {
	    			pdfDocHandler.addBackgroundForDocument(pdfDocument, waterMarkImageObj, true, 7, a, 0, true);
	    		} else {
	    			coldfusion.image.Image image = new coldfusion.image.Image(waterMarkImageObjOrig); 
	    			image.resize(String.valueOf(pagelayout.getPagewidth()*72), String.valueOf(pagelayout.getPageheight()*72), "highestPerformance");
	    			pdfDocHandler.addBackgroundForDocument(pdfDocument, image, true, 7, a, 0, true);
	    		}
			} catch (IOException ie) {
				// A resize IOException is only logged, and the document is then saved without the
				// watermark.
				CFLogs.SERVER_LOG.error(ie);
			}
	}

	private PDFSaveFullOptions addProtectionAttributes(
			PDFDocHandler pdfDocHandler, PDFDocument pdfDocument,PDFSaveFullOptions saveFullOptions) throws PDFException,
			UnsupportedEncodingException {

		// Without an owner password, a random 130-bit number is written in base 32 (up to 26
		// digits), so encrypted output always has an owner password the user does not know.
		if (ownerpassword == null){
			 ownerpassword = new BigInteger(130, new SecureRandom()).toString(32);
		}

		// When encryption was set but no permissions were given, "None" is used. Both defaults are
		// written into the fields, which cleanup resets.
		if( ((permissions == null) || ((permissions != null) &&  (permissions.length() == 0))) && this.encryptionSet && (encryption != null && encryption.length() > 0)){
			 permissions = "None";
		}

		SecurityLock securityLock = pdfDocHandler.getPdfDocSecurityHandler().encrypt(pdfDocument, ownerpassword, userpassword, encryption, permissions, true);
		// When the handler returns no lock, the plain save options passed in are kept.
		if (securityLock != null) {
		    saveFullOptions = PDFSaveFullOptions.newInstance(securityLock);
		}
		return saveFullOptions;
	}
   
   // request handling
   private void processPDFgRequest(PDFgServiceManager serviceManager, String conversionXml) {
	    // Logs the service URL and the request URL, then replaces byteOut with what the handler
	    // returns. Retry and re-register exceptions reach handlePDFgConversionRequest, which
	    // handles them.
	    CFLogs.SERVER_LOG.debug("Converting PDF using service manager " + serviceManager.getURL() + " . Request URL was " + request.getRequestURL().toString());
		byteOut = HttpPDFRequestHandler.requestPDFGeneration(serviceManager, conversionXml);
   }
   
   /**
	 * Marks the document for a watermark when running under a developer license.
	 */

	private void setupWatermark() {
		// Only a developer license adds a watermark; the static image is loaded on first need and
		// reused afterwards.
		if (ServiceFactory.getLicenseService().isDeveloper()) {
			this.addWaterMark = true;
			if (waterMarkImageObj == null)
				setupWaterMarkImage();
		}
	}
	
	/**
	 * Under a security manager the existence check runs privileged, so the page's own file
	 * permissions do not block it.
	 */
	private boolean fileExists(final String filename) {
		if (System.getSecurityManager() == null)
			return VFSFileFactory.getFileObject(filename).exists();
		
		Boolean bExists = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
               return VFSFileFactory.getFileObject(filename).exists();
            }
         });
		
		return bExists;
	}

   /**
    * Fetches the checksum-verified watermark file, running privileged under a security manager
    * just as fileExists does.
    */
   private static File getWaterMarkImage() {
	   if ( System.getSecurityManager() == null)
	       return ServiceFactory.getDocumentService().getWmimageFileWithChecksum();
	   return (File)AccessController.doPrivileged(new PrivilegedAction<Object>(){
			@Override
			public Object run() {
				return ServiceFactory.getDocumentService().getWmimageFileWithChecksum();
			}
       });
   }
   
   @Override
   public int doAfterBody() throws HtmlToPdfTagException {
      // The body is read once, trimmed and cleared so it is not written to the page; SKIP_BODY
      // prevents another evaluation.
      content = bodyContent.getString().trim();
      bodyContent.clearBody();
      return Tag.SKIP_BODY;
   }
   
   private void convertToPDF() {
	   	boolean hasContent = (content != null && content.length() > 0);
	   	try{
	   		// Only standard licenses take the shared permit; other licenses convert in parallel.
	   		if (ServiceFactory.getLicenseService().isStandard() && !bSingleThreadInUse) {
	   			taskwaiter.acquire();
	   			bSingleThreadInUse  = true;
	   		}
	      
	   		// With no body, no URL and no file, the tag fails, and the finally block still
	   		// releases the permit.
	   		if (!hasContent && srcUrl == null && sourceFile == null) {
	        	throw new EmptyBodyException();
         	} 
	   		handlePDFgConversionRequest(hasContent);
	   	}finally{
        	if (bSingleThreadInUse) {
        		taskwaiter.release();
        		bSingleThreadInUse = false;
        	} 
	   	}
   }

	private void handlePDFgConversionRequest(boolean hasContent) {
		String htmlFileName = null;
		if (hasContent) {
			// Appends a title element to the body HTML before writing it to a temp file for the
			// service to load.
			content = content + "\n<title>PDF</title>";
			htmlFileName = PDFgRequestUtil.writeContentToTempFile(content);
		} else if (sourceFile != null) {
			String absolutePath = sourceFile.getAbsolutePath();
			// Only VFS-backed source files are copied to a temp file; plain local files are read
			// by the service through their file: URL.
			if(VFSFileFactory.checkIfVFile(absolutePath)){
				byte[] contentData = FileUtils.readBinaryFile(absolutePath);
				htmlFileName = PDFgRequestUtil.writeContentToTempFile(contentData);
			} 
		} 

		boolean needLocal = false; 
		if (hasAbsoluteFile)   
			needLocal = true;
		try{
			// Asks for a local manager when the source is an absolute file; otherwise the helper
			// may return a remote one, and populatePDFSettingsObj checks isLocal against the
			// source.
			PDFgServiceManager serviceManager = PDFgServiceManagerHelper.getInstance().getPDFgServiceManager(needLocal);
			DocumentSettingsWebkit settingsObj = populatePDFSettingsObj(htmlFileName,serviceManager.isLocal());
			String conversionXml = PDFgServiceRequestCreator
					.buildConvertPDFRequest(settingsObj);
			try{
				// Recovery is tried once: a retry error resends the same XML to a manager looked
				// up again, and a re-register error resends it after re-registering. Other errors
				// propagate.
				processPDFgRequest(serviceManager, conversionXml);
			}catch (PDFgErrorHandler.ServiceManagerRetryException e) {
				handleRetryError(needLocal, conversionXml);
			}catch (PDFgErrorHandler.ServiceManagerReRegisterException e) {
				handleReRegisterError(needLocal, serviceManager, conversionXml);
			}
			// Runs only after the conversion succeeds or its single retry does, so post-processing
			// always works on generated bytes.
			applyExtraAttributesForWebkit(settingsObj);
		}finally{
			// The temp HTML file is deleted even when conversion or post-processing throws.
			if (htmlFileName != null) {
				PDFgRequestUtil.deleteTempHtmlFile(htmlFileName);
			}
		}
	}

	/**
	 * The second attempt is final: any failure becomes ServiceManagerConversionException carrying
	 * the URL of the manager that failed.
	 */
	private void handleRetryError(boolean needLocal, String conversionXml) {
		PDFgServiceManager serviceManager =  PDFgServiceManagerHelper.getInstance().getPDFgServiceManager(needLocal);			
		try{
			processPDFgRequest(serviceManager, conversionXml);
		}catch(Exception ei){
			throw new PDFgErrorHandler.ServiceManagerConversionException(ei, serviceManager.getURL());
		}
	}

	/**
	 * Conversion exceptions from the re-registered manager pass through unchanged; any other
	 * failure is wrapped with that manager's URL.
	 */
	private void handleReRegisterError(boolean needLocal,
			PDFgServiceManager serviceManager, String conversionXml) {
		serviceManager = PDFgServiceManagerHelper.getInstance().reRegisterServiceManager(needLocal, serviceManager);
		try{
			processPDFgRequest(serviceManager, conversionXml);
		}catch(PDFgErrorHandler.ServiceManagerConversionException se){
			throw se;
		}catch(Exception ei){
			throw new PDFgErrorHandler.ServiceManagerConversionException(ei, serviceManager.getURL());
		}
	}
   
   @Override
   public int doEndTag() throws HtmlToPdfTagException {
      // Converts first; byteOut stays null only if no bytes came back, and then nothing is
      // written.
      convertToPDF();
      runGcIfRequired();
      OutputStream os = null;
      if (byteOut != null) {
            if (destination != null) {
               try {
                  // With a destination the PDF goes to the file, and also to the name variable
                  // when both are given; write failures are wrapped in HtmlToPdfTagException.
                  os = getFileOutputStream(destination);
                  createDoc(os, byteOut);
               } catch (Throwable e) {
                  throw new HtmlToPdfTagException(e);
               } finally {
                  if (os != null)
                        close(os);
               }
               
               if (name != null) {
                  // createDoc closed byteOut, but closing a ByteArrayOutputStream has no effect,
                  // so its bytes can still be copied here.
                  pageContext.setAttribute(name, byteOut.toByteArray());
               }
            }
            else {
               try {
                  if (name == null) {
                        HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
                        // These headers ask browsers and proxies not to reuse a cached copy of the
                        // PDF.
                        res.setHeader( "Expires", "0" );
                        res.setHeader( "Cache-Control", "must-revalidate, post-check=0, pre-check=0" );
                        res.setHeader( "Pragma", "public" );
    
                        ServletResponse resp = res;
                        // Unwraps include wrappers to reach the outer response, so content type
                        // and bytes go to the real client stream.
                        while (resp instanceof JspWriterIncludeResponse)
                           resp = ((JspWriterIncludeResponse)resp).getResponse();
                        // Buffered page output is discarded so the response body holds only PDF
                        // bytes.
                        if (out instanceof CFOutput){
                        	CFOutput cfOut = (CFOutput)out;
                        	cfOut.clearAll();
                        }
                        if (pageContext instanceof NeoPageContext)
                           ((NeoPageContext)pageContext).setFlushOutput(false);               
                        // set content disposition attributes
                        if (saveAsName != null) {
                        	   // saveasname "report.pdf" gives "inline; filename=report.pdf", so
                        	   // the browser shows the file while suggesting that name.
                        	   res.setHeader("Content-disposition", "inline; filename=" + saveAsName);
                        }
                        // binary: without the charset of the page's default text/html type
                        resp.setCharacterEncoding(null);
                        resp.setContentType("application/pdf");
                        os = resp.getOutputStream();
                        createDoc(os, byteOut);
                        os.flush();
                    // onTagEnd is called before the abort, because AbortException ends the page
                    // and the call at the bottom is never reached on this path.
                    onTagEnd();
                  throw new AbortException();
                  }   
                  else
                   pageContext.setAttribute(this.name, byteOut.toByteArray());   
               } catch (IOException e) {
               }
            }
        }

        onTagEnd();
        return Tag.EVAL_PAGE;
   }
   
    /**
     * Opened through VFSFileFactory, so destination may be a VFS path as well as a local file.
     */
    private OutputStream getFileOutputStream(String destination) throws IOException {
		return VFSFileFactory.getOutputStream(destination);
	}

	/**
	 * When the system property coldfusion.forcegc is "true", a background thread asks for garbage
	 * collection only while the total heap exceeds 200 MB (209,715,200 bytes); the request thread
	 * does not wait.
	 */
	private void runGcIfRequired() {
      String rungc = System.getProperty("coldfusion.forcegc",
               "false");
      if (rungc.equals("true")) {
         Thread t = new Thread(new Runnable() {
            public void run() {
                  Runtime runtime = Runtime.getRuntime();
                  if (runtime.totalMemory() > 200 * 1024 * 1024) {
                     runtime.gc();
                  }
            }
         });
         t.start();
      }
  }
   private void createDoc(OutputStream os, ByteArrayOutputStream result)
   throws IOException {
      try {
         int size = result.size();
         // Content length is set only when streaming to the response; file output leaves the
         // response headers alone.
         if (destination == null) response.setContentLength(size);
         result.writeTo(os);
      } finally {
        close(byteOut);
    }   
}
   /**
    * Close failures are reported as warnings and never thrown, so a failed close cannot hide an
    * earlier result.
    */
   private void close(OutputStream os) {
      try {
         if (os != null)
            os.close();
      } catch (Throwable e) {
         warning(e.getMessage());
      }
   }
     
   /**
    * Loads the PDF that a local service wrote to destination. Any failure, including a missing
    * file or a null destination, is logged and leaves byteOut null for the caller to detect.
    */
   private void getByteOut(){
	   InputStream fis=null;
       BufferedInputStream bis=null;
       try {
           File file = new File(destination);
		   if(!file.exists()){
			  throw new PDFgErrorHandler.ServiceManagerConversionException(" PDF file not found.");
		   }
           fis = VFSFileFactory.getInputStream(file); 
           bis = new BufferedInputStream(fis);
           byteOut = new ByteArrayOutputStream();
           // The buffer is sized from available() and filled with one read.
           byte[] buffer = new byte[bis.available()];
               bis.read(buffer);
               byteOut.write(buffer);
       } catch (Exception e) {
           CFLogs.SERVER_LOG.error(e);
       } finally {
           try {
        	   if (byteOut != null)  byteOut.close();
               if (bis != null) bis.close();
           	   if(fis != null) fis.close();
           } catch (IOException e) {
        	   // don't process
           }
       }
   }
   
	@Override
	public void release() {
		// Clears tag state before the superclass release, so a reused handler starts from the
		// attribute defaults.
		cleanup();
		super.release();
	}
   
   /**
    * Restores attribute defaults and drops results and cached URLs, because JSP containers may
    * reuse a handler instance for later tags. Page width and height go back to -1, not 0.
    */
   private void cleanup() {
      saveAsName = null;
      source = null;
      destination = null;
      overwrite = false;
      name = null;
      encryption ="None";
      ownerpassword  = null;
      userpassword  = null;
      permissions  = null;
      pagetype = "LETTER";
      pagewidth = -1;
      pageheight = -1;
      orientation = "portrait";
      margintop = -1;
      marginbottom  = -1;
      marginleft  = -1;
      marginright  = -1;
      unit = "in";
      content  = null;
      byteOut  = null;
      bSingleThreadInUse = false;
      srcUrl = null;
      sourceFile = null;
      baseurl = null;
      addWaterMark = false;
      hasAbsoluteFile = false;
      bHaveHF = false;
	  header = null;
	  footer = null;
   }

	@Override
	public void doFinally() {
	    // Also clears state at doFinally, so values do not carry over even when the tag ended with
	    // an exception.
	    cleanup();
	}
	
   /**
    * Wraps toolkit failures from adding headers or footers.
    */
   public class DocumentHeaderFooterException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public DocumentHeaderFooterException (Throwable th) {
           super(th);
       }
   } 
   /**
    * Wraps any throwable raised while writing the PDF to destination in doEndTag.
    */
   public class HtmlToPdfTagException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		HtmlToPdfTagException(Throwable ex) {
             super(ex);
         }
   }

   /**
    * Carries the source file name as a public field.
    */
   public static class CouldNotCreatePDFException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String srcfile;

       public CouldNotCreatePDFException(String srcfile) {
           this.srcfile = srcfile;
       }
   }
   
   public static class EmptyBodyException extends ApplicationException {
		private static final long serialVersionUID = 1L;
   }

   public static class HtmlToPdfInvalidPageTypeException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String pagetype;

       public HtmlToPdfInvalidPageTypeException(String pagetype) {
           this.pagetype = pagetype;
       }
   }

   public static class HtmlToPdfInvalidPasswordException extends ApplicationException {
		private static final long serialVersionUID = 1L;

   }
   
   public static class UnsupportedFileConversionException extends ApplicationException {
		private static final long serialVersionUID = 1L;

   }
   
   public static class PDFGenerationException extends ApplicationException {
		private static final long serialVersionUID = 1L;

   }
   
   /**
    * Non-static inner class, so each instance is tied to the tag instance that creates it; it
    * carries the rejected permission list.
    */
   public class HtmlToPdfInvalidEncryptionPermission extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String permission = "";

       public HtmlToPdfInvalidEncryptionPermission(String permission) {
           this.permission = permission;
       }
   }   

   /**
    * Raised by doStartTag when destination exists and overwrite is false; it exposes the path.
    */
   public class HtmlToPdfFileExistsException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String filename = "";

       public HtmlToPdfFileExistsException(String filename) {
           this.filename = filename;
       }
   }

   public  class HtmlToPdfMissingPageSizeException extends ApplicationException {
		private static final long serialVersionUID = 1L;

   }
   
   public  class HtmlToPdfMissingEncryptionAttribute extends ApplicationException {
		private static final long serialVersionUID = 1L;

   }
   
   /**
    * Copies the margin and page size from the layout's exception so they can be read through
    * getters.
    */
   public class HtmlToPdfInvalidMarginSizeException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       private String marginsize;
       private String pagesize;

       public HtmlToPdfInvalidMarginSizeException(HtmlToPdfMargin.InvalidMarginException ex) {
           super(ex);
           this.marginsize = ex.getMarginsize();
           this.pagesize = ex.getPagesize();
       }

	public String getMarginsize() {
		return marginsize;
	}

	public String getPagesize() {
		return pagesize;
	}
   } 
   
   public class HtmlToPdfInvalidWaterMarkFileException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		
   }   

   /**
    * Carries the rejected unit together with the two accepted names.
    */
   public class HtmlToPdfInvalidUnitException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String unit="";
       public final String inchunit = "in";
       public final String cmunit = "cm";

       public HtmlToPdfInvalidUnitException(String unit) {
           this.unit = unit;
       }
   }

   /**
    * Raised by setSource and resolveURL with the src value that could not be used.
    */
   public class HtmlToPdfInvalidSrcException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String src;

       public HtmlToPdfInvalidSrcException(String src) {
           this.src = src;
       }
   }

   public class HtmlToPdfInvalidOrientationException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String orientation= "";
       public final String landscapeorientation = "landscape"; 
       public final String portraitorientation = "portrait";

       public HtmlToPdfInvalidOrientationException(String orientation) {
           this.orientation = orientation;
       }
   }

   /**
    * Carries the CUSTOM dimension, in inches after conversion, that fell below the 2-inch minimum.
    */
   public class HtmlToPdfInvalidPageSizeException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String size= "";

       public HtmlToPdfInvalidPageSizeException(String size) {
           this.size = size;
       }
   }

   /**
    * Carries the class name of the enclosing tag found by doStartTag.
    */
   public class HtmlToPdfInvalidParentTagException extends ApplicationException {
		private static final long serialVersionUID = 1L;
       public String  parentTag= "";

       public HtmlToPdfInvalidParentTagException(String  parentTag) {
           this.parentTag = parentTag;
       }
   }
}
