package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

/**
 * ApplicationException for PDF document errors. The constructors taking a
 * PDFDocument close that document, ignoring any failure while closing.
 */
public class PDFDocException extends ApplicationException
{
	public PDFDocException() {
		super();
	}

	public PDFDocException(Throwable e){
		super(e);
	}
	
	public PDFDocException(Throwable e, PDFDocument pdfDocument){
		super(e);
        // A failure while closing is ignored, so building the exception never throws.
        try{
            if(pdfDocument != null){
                pdfDocument.close();
            }
        }catch(Exception ex){}
	}
	
    /**
     * The cause stays unset here.
     */
    public PDFDocException (PDFDocument pdfDocument)
    {
        try{
            if(pdfDocument != null){
                pdfDocument.close();
            }
        }catch(Exception ex){}
    }
}
