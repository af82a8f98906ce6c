/*
 * Maps the PDF toolkit's document type to one of four int codes and saves a whole document through
 * a byte writer with full-save options. Callers compare the result of determineFormType with the
 * constants here.
 */
package coldfusion.pdf;

import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFSaveFullOptions;
import com.adobe.internal.pdftoolkit.services.xfa.XFAService;

/** The kind of form a document carries, and saving a filled form. */
public class PDFForm {
    public static final int NO_FORM = 0;
    public static final int ACROFORM = 1;
    public static final int STATIC_XFA = 2;
    public static final int DYNAMIC_XFA = 3;

    public static int determineFormType(PDFDocument doc) {
        switch (XFAService.getDocumentType(doc)) {
            case Acroform: return ACROFORM;
            case StaticXFA: return STATIC_XFA;
            case DynamicXFA: return DYNAMIC_XFA;
            // Any other toolkit type, including a document that has no form, counts as NO_FORM.
            default: return NO_FORM;
        }
    }

    public static void savePDF(PDFDocument doc, ByteWriter writer) {
        doc.save(writer, PDFSaveFullOptions.newInstance());
    }
}
