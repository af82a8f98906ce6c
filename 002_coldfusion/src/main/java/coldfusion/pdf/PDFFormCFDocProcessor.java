/*
 * Merges a PDF form with the PDF that a CFDocument rendered, splicing the document's pages around
 * the form's pages, then saves the result with optional password encryption. Callers set the form
 * with setPdfForm, which parses it and counts its pages, and call calculatePagesInCFDocB4PDFForm
 * to record how many rendered pages come before the form tag. mergePDF then copies pages into the
 * form document and returns the saved bytes. addNumPDFTagsInCfDocument allows at most one form per
 * document.
 */
package coldfusion.pdf;

import coldfusion.document.CFDocument;
import coldfusion.document.DocumentNotAllowedEncryptionPermission;
import coldfusion.document.DocumentSection;
import coldfusion.document.pdf.PdfPermissions;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import com.adobe.internal.io.ByteArrayByteWriter;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.PermissionProvider;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMOptions;
import com.adobe.internal.pdftoolkit.services.manipulations.PMMService;
import com.adobe.internal.pdftoolkit.services.security.SecurityLockPassword;
import com.adobe.internal.pdftoolkit.services.security.StandardEncryptionPermissions;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Iterator;
import java.util.List;

public class PDFFormCFDocProcessor 
{	
	/**
	 * Target of every page insertion and the document that is saved; mergePDF closes it when it
	 * finishes.
	 */
	private PDFDocument pdfForm;
	
	private CFDocument cfDocument;
	
	private int numPagesInPDFForm = 0;
	
	/**
	 * Stays 0 unless calculatePagesInCFDocB4PDFForm sets it; at 0, mergePDF appends the whole
	 * rendered document after the form instead of splitting it.
	 */
	private int numPagesB4PDFFormTag;
	
	private int numPDFTagsInCfDocument = 0;
	
	private String encryption = "none";
    private String ownerpassword;
    private String userpassword;
    private int permissionsbits;
	
	static final public String PDFFORM_PAGE_COUNT = "PDFFORM_PAGE_COUNT";
	
	public PDFFormCFDocProcessor(CFDocument cfDocument)
	{
		this.cfDocument = cfDocument;
	}
	
	public void setPdfForm(PDFDocument pdfForm) 
	{
		this.pdfForm = pdfForm;
		// requirePages forces the form to be parsed here, so a corrupt, secured or unreadable form
		// fails at setup with a localized PDFFormException rather than during the merge.
		try
		{
			//This call will parse the PDF document and throw exceptions
			numPagesInPDFForm = pdfForm.requirePages().getNumPages();
		}
		catch (PDFInvalidDocumentException pdfInvaliddocex) { throw new PDFFormException(pdfInvaliddocex, RB.getString(PDFFormException.class, "cfpdfform.PDFInvalidDocumentException")); } 
		catch (PDFSecurityException pdfSecurityex) { throw new PDFFormException(pdfSecurityex, RB.getString(PDFFormException.class, "cfpdfform.PDFSecurityException")); }
		catch (PDFIOException pdfioex) { throw new PDFFormException(pdfioex, RB.getString(PDFFormException.class, "cfpdfform.PDFIOException")); }
	}

	public int getNumPagesInPDFForm() {
		return numPagesInPDFForm;
	}
	
	public void calculatePagesInCFDocB4PDFForm(List docSections)
	{
		// A null or empty list returns early and leaves the earlier count, 0 if never set.
		if(docSections == null || docSections.isEmpty())
			return;
		DocumentSection section;
		int totalPageNumber = 0;
		for (Iterator it = docSections.iterator(); it.hasNext();) 
		{
			section = (DocumentSection) it.next();
			totalPageNumber += section.getSectiontotalpagecount();
		}	
		numPagesB4PDFFormTag = totalPageNumber;
	}

	/**
	 * Page 0 of the rendered PDF anchors the copy; if it is null, no pages are copied and the form
	 * is saved alone. The finally block closes both documents, so setPdfForm must be called again
	 * before another merge.
	 */
	public byte[] mergePDF(byte[] cfDocumentPDFbytes, String encryption, String ownerpassword, String userpassword, PdfPermissions pdfPermissions) 
	{
		if(pdfPermissions != null)
			permissionsbits = pdfPermissions.getPermissionBits();
				
		// For any encryption other than "none", the mask forces bits 6, 7 and 12 to 31 on and
		// clears bits 0 and 1, leaving bits 2 to 5 and 8 to 11 as the caller's permissions gave
		// them.
		if(encryption != null && !"none".equalsIgnoreCase(encryption))
		{
			this.encryption = encryption;
			this.ownerpassword = ownerpassword;
			this.userpassword = userpassword;
			permissionsbits |= 0xFFFFF0C0;
		   	permissionsbits &= ~0x00000003;
		}
		PDFDocument cfDocumentPDF = null;
		ByteArrayByteWriter outByteWriter = null;
		try
		{
		  InputStreamByteReader byteReader = new InputStreamByteReader(new ByteArrayInputStream(cfDocumentPDFbytes));
		  cfDocumentPDF = PDFDocument.newInstance(byteReader, PDFOpenOptions.newInstance());
		  PMMOptions options = PMMOptions.newInstanceAll();
		  PMMService pmmService = new PMMService(pdfForm);
		  PDFPageTree pageTree = cfDocumentPDF.requirePages();
		  PDFPage pg = pageTree.getPage(0);
		  if(pg != null)
		  {
		    // Example: a document of 5 pages with 2 before the tag puts pages 0 and 1 ahead of the
		    // form, then inserts the 3 pages that start at index 2 after the form's last page.
		    if(numPagesB4PDFFormTag > 0)
		    {
		      //Insert pages before the PDFForm page in cfDocumentPDF
	          pmmService.insertPages(null, pg,
	        		                 numPagesB4PDFFormTag, null, options);
			  //Insert pages from PDFForm to last page in cfDocumentPDF
	          pmmService.insertPages(pdfForm.requirePages().getPage(pdfForm.requirePages().getNumPages() - 1),
	        		                 pageTree.getPage(numPagesB4PDFFormTag),
	        		                 cfDocument.getTotalPageCount() - numPagesB4PDFFormTag, null, options);
		    }else {
		    	pmmService.appendPages(cfDocumentPDF, null, options);
		    }
		  }
		    
		  outByteWriter = new ByteArrayByteWriter();
		  // The argument picks the path here, while encryptNSave reads the encryption level saved
		  // in the field.
		  if(encryption != null && !"none".equalsIgnoreCase(encryption)) {
			  encryptNSave(pdfForm, outByteWriter);
		  } else {
			  PDFForm.savePDF(pdfForm, outByteWriter);
		  }
		  return(outByteWriter.toByteArray());
		}
		catch(PDFException e)
		{
			throw new PDFFormException(e, RB.getString(PDFFormException.class, "cfpdfform.MergeException"));
		}
	    catch(UnsupportedEncodingException e) 
	    {
	    	throw new PDFFormException(e, RB.getString(PDFFormException.class, "cfpdfform.MergeException"));
	    }
	    catch(IOException  ioe)
	    {
	    	throw new PDFFormException(ioe, RB.getString(PDFFormException.class, "cfpdfform.MergeException"));
	    } 
	    finally
	    {
	      // Close failures are swallowed so they cannot replace the returned bytes or the
	      // exception already being thrown.
	      try 
	      {
	        if(cfDocumentPDF != null) {
	          cfDocumentPDF.close();
	        }
	        if(pdfForm != null) {
		      pdfForm.close();
	        }
	        if(outByteWriter != null) {
	          outByteWriter.close();
	        }
	      } catch(Exception e) {}
	    }
	}
	
	/**
	 * The count lives in this processor, so the second form tag in one document throws.
	 */
	public void addNumPDFTagsInCfDocument()
	{
	    numPDFTagsInCfDocument++;
	    if(numPDFTagsInCfDocument > 1)
	    	throw new MoreThanOnePDFFormException();
	}
	
	public class MoreThanOnePDFFormException extends ApplicationException{}
    /**
     * Registers the JsafeJCE provider only if none with that name is in the JVM yet, then builds
     * permissions from permissionsbits. Passwords are encoded as US-ASCII, and a null password is
     * passed as null. An encryption string other than "40-bit" or "128-bit" saves with default
     * options and no password.
     */
    private void encryptNSave(PDFDocument pdfDocuemnt, ByteWriter byteWriter)
          throws PDFSecurityException, UnsupportedEncodingException, PDFException
  {
    if (Security.getProvider("JsafeJCE") == null)
      Security.addProvider(new JsafeJCE());

    StandardEncryptionPermissions encryptPerms =
      StandardEncryptionPermissions.newInstance(permissionsbits);

    PermissionProvider permsProvider = encryptPerms.getPermissionProvider();

    SecurityLockPassword password;
    if (this.encryption.equals("40-bit")) 
    {
      // For 40-bit, bits 256, 512 or 1024 being set, or bit 4 set while 2048 is clear, is
      // rejected. Example: caller bits of 4 become 0xFFFFF0C4 after masking, and bit 2048 is still
      // clear, so this throws.
      if((permissionsbits & 256) == 256 ||
    	 (permissionsbits & 512) == 512 ||
    	 (permissionsbits & 1024) == 1024 ||
    	 ((permissionsbits & 4) == 4 && (permissionsbits & 2052)!=2052))
       	throw new DocumentNotAllowedEncryptionPermission();
      password =
        SecurityLockPassword.newRC4_40bit(this.ownerpassword == null
                                          ? null
                                          : this.ownerpassword.getBytes("US-ASCII"),
                                          this.userpassword == null
                                          ? null
                                          : this.userpassword.getBytes("US-ASCII"),
                                          permsProvider);
    } 
    else if (this.encryption.equals("128-bit"))
      password =
          SecurityLockPassword.newRC4_128bit(this.ownerpassword == null
                                             ? null
                                             : this.ownerpassword.getBytes("US-ASCII"),
                                             this.userpassword == null
                                             ? null
                                             : this.userpassword.getBytes("US-ASCII"),
                                             permsProvider);
     else
       password = null;

    PDFSaveFullOptions saveFullOptions =
      password != null ?
      PDFSaveFullOptions.newInstance(password) :
      PDFSaveFullOptions.newInstance();
    // Writes the form document, which by now holds the merged pages, into the caller's writer.
    pdfForm.save(byteWriter, saveFullOptions);
  }
}
