/*
 * Two factory methods, one per PDF/A generation, each returning a new options object built with
 * its no-argument constructor for the caller to configure before conversion.
 */
package coldfusion.pdf;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAConversionOptions;
import com.adobe.internal.pdftoolkit.services.pdfa2.PDFA2ConversionOptions;

/** The options of a PDF/A conversion: PDF/A-1 and PDF/A-2/3. */
public class PDFArchiveOptions {
    public static PDFAConversionOptions createPDFConversionOption(PDFDocument doc) {
        return new PDFAConversionOptions();
    }

    public static PDFA2ConversionOptions createPDFConversionOption2(PDFDocument doc) {
        return new PDFA2ConversionOptions();
    }
}
