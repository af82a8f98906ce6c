/*
 * Implements cfdocument. Attribute setters check and store format, unit, orientation and page
 * layout. doStartTag resets per-use state and, for PDF, builds the page layout and the document
 * properties over an in-memory byte buffer. The body and any child sections or cfpdfform calls
 * fill content, sections and pdfForm. doEndTag renders everything through writeDocument or
 * writeSlides into the buffer, merges any form pages, and then sends the bytes to a file, a page
 * variable, or the response. Margins and custom page sizes are converted to inches, or to points
 * for slides.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DefaultPageNoCallbackHandler;
import coldfusion.document.DocumentFileExistsException;
import coldfusion.document.DocumentInvalidOrientationException;
import coldfusion.document.DocumentInvalidPageSizeException;
import coldfusion.document.DocumentInvalidUnitException;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentMissingPageSizeException;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessTimeOutException;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.DocumentRenderException;
import coldfusion.document.DocumentScope;
import coldfusion.document.DocumentSection;
import coldfusion.document.DocumentUnknownFormatException;
import coldfusion.document.PPTDocumentProperties;
import coldfusion.document.SlideExporter;
import coldfusion.document.pdf.PdfDocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.pdf.PDFFormCFDocProcessor;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.vfs.VFSFileFactory;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * The cfdocument tag: its body (or its cfdocumentsection tags, each printed on pages of its own)
 * rendered into a PDF of the page type, orientation and margins asked for, with the headers and
 * footers of its cfdocumentitem tags, or (format ppt) into a PowerPoint slide show. The document
 * goes to the file named, to the variable named, or else to the browser in place of the page.
 */
public class DocumentTag extends GenericTag implements BodyTag {
    private static final long serialVersionUID = 1L;
    /**
     * Key in the hidden scope for the DocumentScope that lives while the body runs; doEndTag
     * removes it whether rendering succeeds or fails.
     */
    static final String SCOPE = "CFDOCUMENT";

    private String format;
    private String filename;
    private boolean overwrite;
    private String name;
    private String pagetype;
    /**
     * -1 means not given; pageLayout rejects any value of zero or less when the page type is
     * custom.
     */
    private double pagewidth = -1;
    private double pageheight = -1;
    private String orientation;
    private String unit = "in";
    private DocumentMargin margin = new DocumentMargin();
    private boolean bookmark;
    private double scale;
    private String content;
    private HeaderFooterContentProvider headerContentProvider;
    private HeaderFooterContentProvider footerContentProvider;
    private List<DocumentSectionTag.Section> sections = new ArrayList<DocumentSectionTag.Section>();
    /**
     * Receives the whole rendered document; it is created afresh in each doStartTag.
     */
    private ByteArrayOutputStream bytes;
    /**
     * Made only for pdf format; with ppt it stays null.
     */
    private PdfDocumentProperties docProps;
    private PDFFormCFDocProcessor pdfForm;
    /**
     * Number of sections already added when the latest cfpdfform arrived; the form's pages are
     * placed after that many sections.
     */
    private int sectionsB4PDFForm;

    /**
     * Compared case-insensitively and stored lowercased, so later plain equals checks against
     * "pdf" and "ppt" match. A null value fails both checks and throws.
     */
    public void setFormat(String format) {
        if (!"pdf".equalsIgnoreCase(format) && !"ppt".equalsIgnoreCase(format))
            throw new DocumentUnknownFormatException(format);
        this.format = format.toLowerCase();
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPagetype(String pagetype) {
        this.pagetype = pagetype;
    }

    public void setPagewidth(double pagewidth) {
        this.pagewidth = pagewidth;
    }

    public void setPageheight(double pageheight) {
        this.pageheight = pageheight;
    }

    public void setOrientation(String orientation) {
        if (!DocumentPageLayout.PORTRAIT.equalsIgnoreCase(orientation) && !DocumentPageLayout.LANDSCAPE.equalsIgnoreCase(orientation))
            throw new DocumentInvalidOrientationException(orientation);
        this.orientation = orientation.toLowerCase();
    }

    /**
     * Lowercased for the same reason; toInches tests for exactly "cm".
     */
    public void setUnit(String unit) {
        if (!"in".equalsIgnoreCase(unit) && !"cm".equalsIgnoreCase(unit))
            throw new DocumentInvalidUnitException(unit);
        this.unit = unit.toLowerCase();
    }

    public void setMargintop(double top) {
        margin.setTop(top);
    }

    public void setMarginbottom(double bottom) {
        margin.setBottom(bottom);
    }

    public void setMarginleft(double left) {
        margin.setLeft(left);
    }

    public void setMarginright(double right) {
        margin.setRight(right);
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setHeaderContentProvider(HeaderFooterContentProvider headerContentProvider) {
        this.headerContentProvider = headerContentProvider;
    }

    public void setFooterContentProvider(HeaderFooterContentProvider footerContentProvider) {
        this.footerContentProvider = footerContentProvider;
    }

    void addSection(DocumentSectionTag.Section section) {
        sections.add(section);
    }

    /** A cfpdfform of the body: its form's pages go into the PDF after the sections before it. */
    void addPdfForm(PDFDocument form) throws Exception {
        // A single processor over the PDF being built gathers every cfpdfform in the body,
        // counting each one; each call replaces the form it holds.
        if (pdfForm == null)
            pdfForm = new PDFFormCFDocProcessor(docProps.getDocument());
        pdfForm.addNumPDFTagsInCfDocument();
        pdfForm.setPdfForm(form);
        sectionsB4PDFForm = sections.size();
    }

    /**
     * The tag instance can be reused, so everything gathered by the previous use is cleared here
     * before the body runs.
     */
    public int doStartTag() {
        onTagStart();
        if (format == null)
            throw new DocumentUnknownFormatException(null);
        fContext.hiddenScope.put(SCOPE, new DocumentScope());
        sections = new ArrayList<DocumentSectionTag.Section>();
        pdfForm = null;
        sectionsB4PDFForm = 0;
        bytes = new ByteArrayOutputStream();
        // pageLayout runs here, so a bad page type or a custom type without a positive width and
        // height fails before the body is evaluated.
        if ("pdf".equals(format))
            docProps = new PdfDocumentProperties(pageLayout(), bytes);
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() {
        content = bodyContent.getString();
        return SKIP_BODY;
    }

    /**
     * Works in two phases: build the complete byte array, then deliver it. Nothing is written out
     * unless rendering succeeded.
     */
    public int doEndTag() {
        byte[] document;
        try {
            writeDocument(bytes);
            document = pdfForm == null ? bytes.toByteArray() : pdfForm.mergePDF(bytes.toByteArray(), null, null, null, null);
        } catch (ApplicationException e) {
            throw e;
        } catch (DocumentProcessor.TimeOutException e) {
            throw new DocumentProcessTimeOutException(e.getTimeout());
        } catch (DocumentProcessor.RenderException e) {
            throw new DocumentRenderException(e.getMessage());
        } catch (Exception e) {
            throw new DocumentTagException(e);
        } finally {
            fContext.hiddenScope.remove(SCOPE);
        }
        try {
            // Destinations in order of precedence: filename, then name, then the response.
            if (filename != null) {
                // With overwrite false, an existing file stops the write before the file is
                // opened.
                if (!overwrite && new File(filename).exists())
                    throw new DocumentFileExistsException(filename);
                try (OutputStream os = VFSFileFactory.getOutputStream(filename)) {
                    os.write(document);
                }
            } else if (name != null) {
                // The variable holds the raw document bytes.
                pageContext.setAttribute(name, document);
            } else {
                ServletResponse resp = response;
                // The PDF replaces the page: what the page wrote so far is dropped.
                if (out instanceof CFOutput)
                    ((CFOutput) out).clearAll();
                // The request's own page context is the one flushed when the request ends.
                fContext.pageContext.setFlushOutput(false);
                // binary: without the charset of the page's default text/html type
                resp.setCharacterEncoding(null);
                resp.setContentType("ppt".equals(format) ? "application/vnd.ms-powerpoint" : "application/pdf");
                OutputStream os = resp.getOutputStream();
                os.write(document);
                os.flush();
                // onTagEnd is called here because the AbortException that follows skips the call
                // at the end of the method; that exception then ends the rest of the page.
                onTagEnd();
                throw new AbortException();
            }
        } catch (ApplicationException | AbortException e) {
            throw e;
        } catch (Exception e) {
            throw new DocumentTagException(e);
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * Renders the body, or each section in turn, and prints the pages into the PDF.
     */
    private void writeDocument(OutputStream out) throws Exception {
        if ("ppt".equals(format)) {
            writeSlides(out);
            return;
        }
        // PDF path. One processor renders every part so that shared settings, page numbering and
        // the timeout apply to the whole document.
        docProps.setBookmarkEnabled(bookmark);
        docProps.setScale(scale);
        DocumentScope docScope = (DocumentScope) fContext.hiddenScope.get(SCOPE);
        DocumentProcessor processor = new DocumentProcessor();
        processor.setDocumentProperties(docProps);
        processor.setPageNoCallbackHandler(new DefaultPageNoCallbackHandler(docScope));
        // The runtime's limit is multiplied by 1000 to give milliseconds, for example 60 becomes
        // 60000.
        processor.setRequestTimeOut(ServiceFactory.getRuntimeService().getRequestTimeoutLimit() * 1000L);
        // The requested page's URL is passed as the base for rendering the content.
        URL base = new URL(request.getRequestURL().toString());
        String charset = RuntimeServiceImpl.getDefaultCharset();
        // Without sections, the body is rendered once using the document-level header and footer.
        if (sections.isEmpty()) {
            processor.setHeaderContentProvider(headerContentProvider);
            processor.setFooterContentProvider(footerContentProvider);
            processor.processContent(content == null ? "" : content, base, charset, null);
            return;
        }
        // Sections are laid out first and printed only afterwards, so the total page count is set
        // before any page is printed.
        List<DocumentSection> jobs = new ArrayList<DocumentSection>();
        int pages = 0;
        for (DocumentSectionTag.Section section : sections) {
            DocumentMargin sectionMargin = inches(section.margin, margin);
            // pages is the section's starting page offset. For example, if the first section takes
            // 3 pages, the second starts at 3, and with 2 pages of its own the total becomes 5.
            processor.setDocSectionProps(new DocumentSectionProperties(docProps.newPageFormat(sectionMargin), section.name, pages, true));
            processor.setHeaderContentProvider(section.header != null ? section.header : headerContentProvider);
            processor.setFooterContentProvider(section.footer != null ? section.footer : footerContentProvider);
            processor.processContent(section.content == null ? "" : section.content, base, charset, jobs);
            // Reads the page count from the last job in the list, which is the one this section's
            // processContent call just added.
            pages += jobs.get(jobs.size() - 1).getSectiontotalpagecount();
        }
        // The jobs for the sections added before the form tell the form processor how many pages
        // come before its pages.
        if (pdfForm != null)
            pdfForm.calculatePagesInCFDocB4PDFForm(jobs.subList(0, sectionsB4PDFForm));
        docProps.getDocument().setTotalPageCount(pages);
        for (DocumentSection job : jobs)
            job.print();
        // Closing the document completes the PDF in the bytes buffer.
        docProps.getDocument().close();
    }

    /**
     * PowerPoint: the body, or each section (its name as the slide's title), drawn to fit a slide
     * of its own; sizes and margins in points.
     */
    private void writeSlides(OutputStream out) throws Exception {
        HSLFSlideShow ppt = new HSLFSlideShow();
        List<DocumentSectionTag.Section> slides = sections;
        // Without sections, the body becomes a single untitled slide.
        if (slides.isEmpty()) {
            DocumentSectionTag.Section body = new DocumentSectionTag.Section();
            body.content = content;
            slides = java.util.Collections.singletonList(body);
        }
        for (DocumentSectionTag.Section slide : slides) {
            DocumentPageLayout layout = new DocumentPageLayout();
            layout.setPagetype(DocumentPageLayout.PAGETYPE_CUSTOM);
            // The layout takes the slide show's page size, so each section is drawn to fit one
            // slide.
            layout.setPagewidth(ppt.getPageSize().getWidth());
            layout.setPageheight(ppt.getPageSize().getHeight());
            DocumentMargin m = inches(slide.margin, margin);
            // inches gives inches, and multiplying by 72 turns them into points; for example the
            // 0.5 inch default becomes 36.
            m.setTop(m.getTop() * 72);
            m.setBottom(m.getBottom() * 72);
            m.setLeft(m.getLeft() * 72);
            m.setRight(m.getRight() * 72);
            layout.setMargin(m);
            DocumentProcessor processor = new DocumentProcessor();
            processor.setExporter(new SlideExporter());
            processor.setDocumentProperties(new PPTDocumentProperties(layout, ppt, slide.name, null));
            processor.setRequestTimeOut(ServiceFactory.getRuntimeService().getRequestTimeoutLimit() * 1000L);
            processor.processContent(slide.content == null ? "" : slide.content, new URL(request.getRequestURL().toString()),
                    RuntimeServiceImpl.getDefaultCharset(), null);
        }
        ppt.write(out);
    }

    private DocumentPageLayout pageLayout() {
        DocumentPageLayout layout = new DocumentPageLayout();
        if (pagetype != null) {
            try {
                layout.setPagetype(pagetype);
            } catch (IllegalArgumentException e) {
                throw new DocumentInvalidPageSizeException(pagetype);
            }
        }
        // Custom width and height are read in the tag's unit; for example 21 with unit cm becomes
        // about 8.27 inches.
        if (DocumentPageLayout.PAGETYPE_CUSTOM.equalsIgnoreCase(pagetype)) {
            if (pagewidth <= 0 || pageheight <= 0)
                throw new DocumentMissingPageSizeException();
            layout.setPagewidth(toInches(pagewidth));
            layout.setPageheight(toInches(pageheight));
        }
        if (orientation != null)
            layout.setOrientation(orientation);
        // There is no fallback at document level, so any side not given becomes 0.5 inch.
        layout.setMargin(inches(margin, null));
        return layout;
    }

    /**
     * Margins in inches: those given (in the tag's unit), else those of the fallback, else half an
     * inch.
     */
    private DocumentMargin inches(DocumentMargin given, DocumentMargin fallback) {
        // A side counts as given when it is zero or more. The fallback is converted recursively
        // with no fallback of its own, so its missing sides become 0.5. Both margins use the tag's
        // unit. For example, with cm, a section top of 2.54 gives 1.0; a missing top with a
        // document top of 5.08 gives 2.0; both missing gives 0.5.
        DocumentMargin m = new DocumentMargin();
        DocumentMargin f = fallback != null ? inches(fallback, null) : null;
        m.setTop(given.getTop() >= 0 ? toInches(given.getTop()) : f != null ? f.getTop() : 0.5);
        m.setBottom(given.getBottom() >= 0 ? toInches(given.getBottom()) : f != null ? f.getBottom() : 0.5);
        m.setLeft(given.getLeft() >= 0 ? toInches(given.getLeft()) : f != null ? f.getLeft() : 0.5);
        m.setRight(given.getRight() >= 0 ? toInches(given.getRight()) : f != null ? f.getRight() : 0.5);
        return m;
    }

    private double toInches(double value) {
        return "cm".equals(unit) ? value / 2.54 : value;
    }

    /**
     * Restores the attribute defaults set in the field declarations, so a pooled instance starts
     * clean for its next use.
     */
    public void release() {
        format = null;
        filename = null;
        overwrite = false;
        name = null;
        pagetype = null;
        pagewidth = -1;
        pageheight = -1;
        orientation = null;
        unit = "in";
        margin = new DocumentMargin();
        bookmark = false;
        scale = 0;
        content = null;
        headerContentProvider = null;
        footerContentProvider = null;
        sections = new ArrayList<DocumentSectionTag.Section>();
        bytes = null;
        docProps = null;
        pdfForm = null;
        super.release();
    }
}
