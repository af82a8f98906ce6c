/*
 * Holds the attribute and file name of a missing file for the error report; the tag name is CFPDF
 * unless the three-argument constructor gives another.
 */
package coldfusion.pdf;

/** A file named by a cfpdf or cfpdfparam attribute that does not exist. */
public class PDFFileNotFoundException extends PDFDocException {
    public String attrName;
    public String fileName;
    public String tagName = "CFPDF";

    public PDFFileNotFoundException(String attrName, String fileName) {
        this.attrName = attrName;
        this.fileName = fileName;
    }

    public PDFFileNotFoundException(String attrName, String fileName, String tagName) {
        this(attrName, fileName);
        this.tagName = tagName;
    }
}
