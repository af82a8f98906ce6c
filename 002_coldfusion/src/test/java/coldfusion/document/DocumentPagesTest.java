/*
 * Starts the server from the launcher's webapp, writes CFML pages into a documentpagestest folder
 * under it, requests them over HTTP and checks the documents, charts, spreadsheets and slides they
 * produce. The results are read back with PDFBox, ImageIO and POI. Before the server starts, the
 * port in neo-document.xml is pointed at a PDFgStandIn that listens on its own port. After all
 * tests the settings file is written back and the folder emptied. The server, folder and settings
 * are static and shared by all tests, and every test uses file names of its own. A few tests call
 * the document classes directly, without a page.
 */
package coldfusion.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.pdf.PdfDocumentProperties;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.pdf.PDFDocOperation;

import com.adobe.coldfusion.launcher.Launcher;

import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.catalina.startup.Tomcat;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pdfgstandin.PDFgStandIn;

/** Documents and charts made by pages on the started server, their files read back with PDFBox and ImageIO. */
class DocumentPagesTest {
    private static Tomcat tomcat;
    private static File dir;
    private static PDFgStandIn pdfg;
    /**
     * The settings file and its original text, which stop writes back.
     */
    private static File documentConfig;
    private static String documentSettings;

    @BeforeAll
    static void start() throws Exception {
        // The webapp folder sits beside the launcher's jar or class directory. Pages written to
        // dir are served under /documentpagestest/.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        dir = new File(webapp, "documentpagestest");
        dir.mkdirs();
        // the PDF generation service of cfhtmltopdf, at the port of neo-document.xml
        pdfg = new PDFgStandIn(0);
        documentConfig = new File(webapp, "WEB-INF/cfroot/lib/neo-document.xml");
        documentSettings = Files.readString(documentConfig.toPath());
        // The port value is replaced in place, whatever number it held, with pdfg's port plus ".0"
        // to match how the file writes its numbers. This is written before the server is started.
        Files.writeString(documentConfig.toPath(), documentSettings.replaceAll("<var name='port'><number>[0-9.]+</number>", "<var name='port'><number>" + pdfg.getPort() + ".0</number>"));
        // Port "0" is passed, and open reads the port actually bound from the connector rather
        // than assuming one.
        tomcat = Launcher.start("0");
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops first, then pdfg closes, then the original settings are restored.
        // listFiles covers only the top level of dir, and File.delete removes the folder only if
        // it is empty.
        tomcat.stop();
        tomcat.destroy();
        pdfg.close();
        Files.writeString(documentConfig.toPath(), documentSettings);
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    @Test
    void watermarkTextAndExtractedTextUseTheFontSet() throws Exception {
        // A one-page letter PDF with "Body text" in Helvetica at (72, 700) is the input the page
        // watermarks, extracts, unwatermarks and extracts again.
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage(PDRectangle.LETTER);
            d.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Body text");
                cs.endText();
            }
            d.save(new File(dir, "in.pdf"));
        }
        String out = run("wm.cfm", "<cfset dir = getDirectoryFromPath(getCurrentTemplatePath())>"
                + "<cfpdf action='addwatermark' source='#dir#in.pdf' destination='#dir#wm.pdf' text='DRAFT' overwrite='yes'>"
                + "<cfpdf action='extracttext' source='#dir#wm.pdf' destination='#dir#wm.txt' overwrite='yes'>"
                + "<cfoutput>#fileRead(dir & 'wm.txt')#</cfoutput>"
                + "<cfpdf action='removewatermark' source='#dir#wm.pdf' destination='#dir#nowm.pdf' overwrite='yes'>"
                + "<cfpdf action='extracttext' source='#dir#nowm.pdf' name='t' type='string'><cfoutput>[#t#]</cfoutput>");
        // In the file extraction, the watermark text comes before the body text inside the page
        // element. After removewatermark, the string extraction holds only the body text.
        assertTrue(out.contains("<Page pageNumber=\"1\">DRAFT Body text</Page>"), out);
        assertTrue(out.contains("[Body text]"), out);
        // Adding the watermark must not add a page.
        try (PDDocument wm = load("wm.pdf")) {
            assertEquals(1, wm.getNumberOfPages());
        }
    }

    @Test
    void chartIsServedAsAnImageOfItsSize() throws Exception {
        String out = run("chart.cfm", "<cfchart format='png' width='400' height='300' title='Sales'>"
                + "<cfchartseries type='bar' serieslabel='2024' data='#[[\"Q1\",10],[\"Q2\",20]]#'>"
                + "<cfchartseries type='line' serieslabel='2025' data='#[[\"Q1\",15],[\"Q2\",25]]#'></cfchart>"
                + "<cfchart format='png' width='200' height='150' name='img'><cfchartseries type='pie' data='#[[\"a\",1]]#'></cfchart>"
                + "<cfset info = imageInfo(imageNew(getPageContext().getAttribute('img')))><cfoutput>[#info.width#x#info.height#]</cfoutput>");
        // The first chart is rendered inline as an img whose src is a numeric png under
        // /CFFileServlet/_cf_chart/. That image is fetched so its pixel size can be compared with
        // width 400 and height 300. The named chart instead leaves its image in the page context
        // attribute img, which imageInfo reports as 200x150.
        Matcher src = Pattern.compile("src=\"(/CFFileServlet/_cf_chart/[0-9]+\\.png)\"").matcher(out);
        assertTrue(src.find(), out);
        BufferedImage chart = ImageIO.read(stream(open(src.group(1))));
        assertEquals(400, chart.getWidth());
        assertEquals(300, chart.getHeight());
        assertTrue(out.contains("[200x150]"), out);
    }

    @Test
    void chartTakesItsDataFromAQuery() throws Exception {
        String out = run("chartquery.cfm", "<cfset q = queryNew('month,amount')><cfset queryAddRow(q, 2)>"
                + "<cfset querySetCell(q, 'month', 'Jan', 1)><cfset querySetCell(q, 'amount', 10, 1)>"
                + "<cfset querySetCell(q, 'month', 'Feb', 2)><cfset querySetCell(q, 'amount', 25, 2)>"
                + "<cfchart chartwidth='300' chartheight='200'><cfchartseries type='bar' query='q' itemcolumn='month' valuecolumn='amount'/></cfchart>"
                + "<cfchart format='html' query='q' itemcolumn='month'><cfchartseries type='bar' valuecolumn='amount'/></cfchart>"
                + "<cfset s = 'no query'><cftry><cfchart><cfchartseries type='bar' query='s'/></cfchart>"
                + "<cfcatch><cfoutput>[#cfcatch.message#]</cfoutput></cfcatch></cftry>");
        Matcher src = Pattern.compile("src=\"(/CFFileServlet/_cf_chart/[0-9]+\\.png)\"").matcher(out);
        assertTrue(src.find(), out);
        // chartwidth='300' on the first chart must give an image 300 pixels wide.
        assertEquals(300, ImageIO.read(stream(open(src.group(1)))).getWidth());
        // The html chart embeds its data as JSON with quotes escaped as &quot;. The values 10 and
        // 25 come from amount, and the labels Jan and Feb from month. Here the query and
        // itemcolumn sit on cfchart while valuecolumn sits on the series.
        assertTrue(out.contains("&quot;values&quot;:[10,25]") && out.contains("[&quot;Jan&quot;,&quot;Feb&quot;]"), out);
        // A query attribute that names a string variable must fail with this message.
        assertTrue(out.contains("[Graph query: query=s.]"), out);
    }

    @Test
    void spreadsheetTakesNumbersAndDates() throws Exception {
        // The output is traced as: cell (1,1) is a, (1,2) is 1.5, (2,2) is 2, and row 1 has 2
        // columns. After writing and reading sheet 1, cell (2,1) is b. Writing the query puts the
        // column header in row 1 and the date 2024-02-03 in row 2, which reads back as 2/3/24
        // 0:00.
        assertEquals("a 1.5 2 2 b 2/3/24 0:00", run("sheet.cfm", "<cfset s = spreadsheetNew()><cfset spreadsheetAddRows(s, [['a', 1.5], ['b', 2]])>"
                + "<cfoutput>#spreadsheetGetCellValue(s, 1, 1)# #spreadsheetGetCellValue(s, 1, 2)# #spreadsheetGetCellValue(s, 2, 2)#"
                + " #spreadsheetGetColumnCount(s, 1)#</cfoutput><cfset f = getTempFile(getTempDirectory(), 'sheet')>"
                + "<cfset spreadsheetWrite(s, f, true)><cfoutput> #spreadsheetGetCellValue(spreadsheetRead(f, 1), 2, 1)#</cfoutput>"
                + "<cfset q = queryNew('d', 'date', [[createDate(2024, 2, 3)]])><cfspreadsheet action='write' filename='#f#' query='q' overwrite='true'>"
                + "<cfoutput> #spreadsheetGetCellValue(spreadsheetRead(f), 2, 1)#</cfoutput>").trim());
    }

    @Test
    void pageBreakWithAnEndTagKeepsTheFooter() throws Exception {
        // The page break is written with an explicit end tag, and the footer must still appear on
        // both pages with its page number.
        run("break.cfm", "<cfdocument format='pdf' filename='#getDirectoryFromPath(getCurrentTemplatePath())#break.pdf' overwrite='yes'>"
                + "<cfdocumentitem type='footer'>Foot {currentpagenumber}</cfdocumentitem>"
                + "<p>One</p><cfdocumentitem type='pagebreak'></cfdocumentitem><p>Two</p></cfdocument>");
        try (PDDocument doc = load("break.pdf")) {
            // Each page's body text is followed by its footer: One with Foot 1, then Two with Foot
            // 2.
            assertEquals("One\nFoot 1\nTwo\nFoot 2", new PDFTextStripper().getText(doc).trim());
        }
    }

    @Test
    void documentWithSectionsHeadersAndPageBreakIsWritten() throws Exception {
        run("doc.cfm", "<cfdocument format='pdf' filename='#getDirectoryFromPath(getCurrentTemplatePath())#doc.pdf' overwrite='yes'"
                + " pagetype='A4' orientation='landscape' marginleft='0.75' bookmark='yes'>"
                + "<cfdocumentitem type='header'>Head {currentpagenumber} of {totalpagecount}</cfdocumentitem>"
                + "<cfdocumentsection name='First'><p>One a</p><cfdocumentitem type='pagebreak'/><p>One b</p></cfdocumentsection>"
                + "<cfdocumentsection name='Second' margintop='2'><p>Two</p>"
                + "<cfdocumentitem type='footer' evalatprint='true'><cfoutput>Foot #cfdocument.currentpagenumber#</cfoutput></cfdocumentitem></cfdocumentsection>"
                + "</cfdocument>");
        try (PDDocument doc = load("doc.pdf")) {
            // Three pages are expected: the break inside section First gives it two, and section
            // Second adds one.
            assertEquals(3, doc.getNumberOfPages());
            // The A4 landscape size in points, with the width as the longer side.
            assertEquals(841.68f, doc.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals(594.72f, doc.getPage(0).getMediaBox().getHeight(), 0.01f);
            PDFTextStripper stripper = new PDFTextStripper();
            // Only page 3 is stripped. Its header counts pages across both sections (3 of 3), and
            // the evalatprint footer reads cfdocument.currentpagenumber when the page is printed.
            stripper.setStartPage(3);
            stripper.setEndPage(3);
            assertEquals("Two\nHead 3 of 3\nFoot 3\n", stripper.getText(doc));
            // With bookmark='yes' the outline holds an entry per section, and the first is titled
            // by the section's name.
            assertEquals("First", doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
            List<Float> xs = new ArrayList<>();
            // Records the x position of the first glyph of every string the stripper writes.
            // xs.get(0) is therefore the start of the first line on page 1.
            PDFTextStripper positions = new PDFTextStripper() {
                protected void writeString(String text, List<TextPosition> glyphs) {
                    xs.add(glyphs.get(0).getXDirAdj());
                }
            };
            positions.getText(doc);
            // marginleft='0.75' must place the text at 0.75 × 72 = 54 points, within half a point.
            assertEquals(54f, xs.get(0), 0.5f);
        }
        // Without filename, cfdocument sends the PDF as the response body with type
        // application/pdf. The default page is 612 points wide, which is 8.5 × 72.
        Files.writeString(new File(dir, "browser.cfm").toPath(), "<cfdocument format='pdf'><p>To the browser</p></cfdocument>");
        HttpURLConnection browser = open("/documentpagestest/browser.cfm");
        assertEquals("application/pdf", browser.getContentType());
        try (PDDocument doc = Loader.loadPDF(stream(browser).readAllBytes())) {
            assertEquals(612f, doc.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals("To the browser", new PDFTextStripper().getText(doc).trim());
        }
    }

    @Test
    void powerPointHasASlidePerSection() throws Exception {
        // In ppt format, each cfdocumentsection becomes a slide of its own.
        run("deck.cfm", "<cfdocument format='ppt' filename='#getDirectoryFromPath(getCurrentTemplatePath())#deck.ppt' overwrite='yes'>"
                + "<cfdocumentsection name='Intro'><p>First slide</p></cfdocumentsection>"
                + "<cfdocumentsection name='More'><p>Second slide</p></cfdocumentsection></cfdocument>");
        try (HSLFSlideShow deck = new HSLFSlideShow(Files.newInputStream(new File(dir, "deck.ppt").toPath()))) {
            assertEquals(2, deck.getSlides().size());
            // The extracted text gives each section's name before the content of its slide.
            assertEquals("Intro\nFirst slide\nMore\nSecond slide\n", new SlideShowExtractor<>(deck).getText());
        }
    }

    @Test
    void powerPointPropertiesWriteTheirSlideToTheirStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PPT properties are built directly over an in-memory stream. The slide must be in the
        // stream once close has run, so the deck is read only after writer.close.
        DocumentWriter writer = new PPTDocumentProperties(new DocumentPageLayout(), out, false).getWriter();
        Graphics2D g = writer.createGraphics(720, 540, new DocumentMargin());
        g.drawString("Slide text", 10, 20);
        g.dispose();
        writer.close();
        try (HSLFSlideShow deck = new HSLFSlideShow(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals("Slide text\n", new SlideShowExtractor<>(deck).getText());
        }
    }

    @Test
    void slidesOfTwoViewportsGoToAPdf() throws Exception {
        StormBase storm = new StormBase();
        // The callback does nothing and creates no container, so the viewports render without a
        // window.
        storm.setViewportCallback(new ViewportCallback() {
            public void init(StormBase s) {}
            public Container createTopLevelContainer(Viewport v) { return null; }
            public void disposeTopLevelContainer(Viewport v) {}
            public void processViewportMessage(Viewport v, String m, Object a, Object value) {}
        });
        for (String text : new String[] { "One", "Two" })
            storm.renderContent(new ContentLoader() { { inputStream = new ByteArrayInputStream(text.getBytes()); } }, text);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Exports the viewports One and Two, in that order, into one PDF. All whitespace is
        // removed so that only the text and its order are compared.
        new SlideExporter().export(new Viewport[] { storm.findViewportByName("One"), storm.findViewportByName("Two") },
                new PdfDocumentProperties(new DocumentPageLayout(), pdf));
        try (PDDocument doc = Loader.loadPDF(pdf.toByteArray())) {
            assertEquals("OneTwo", new PDFTextStripper().getText(doc).replaceAll("\\s+", ""));
        }
    }

    @Test
    void formIsPopulatedFromItsDataFileAndRead() throws Exception {
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage(PDRectangle.LETTER);
            d.addPage(p);
            // The form gets a Helv font resource and a default appearance that uses it, which
            // PDFBox needs to draw a text field's appearance when a value is set.
            PDAcroForm form = new PDAcroForm(d);
            d.getDocumentCatalog().setAcroForm(form);
            form.setDefaultResources(new PDResources());
            form.getDefaultResources().put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultAppearance("/Helv 10 Tf 0 g");
            PDNonTerminalField person = new PDNonTerminalField(form);
            person.setPartialName("person");
            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            person.setChildren(List.of(name));
            // Links name back to person so that the field resolves as person.name, the name looked
            // up at the end of this test.
            name.getCOSObject().setItem(COSName.PARENT, person);
            PDTextField city = new PDTextField(form);
            city.setPartialName("city");
            for (PDTextField f : List.of(name, city)) {
                PDAnnotationWidget w = f.getWidgets().get(0);
                // name's widget is placed at y 700 and city's at y 650, each 200 by 20 points on
                // the only page.
                w.setRectangle(new PDRectangle(72, f == name ? 700 : 650, 200, 20));
                w.setPage(p);
                p.getAnnotations().add(w);
            }
            form.setFields(List.of(person, city));
            d.save(new File(dir, "form.pdf"));
        }
        // The XFDF nests name inside person, mirroring the field tree, and keeps city at the top
        // level.
        Files.writeString(new File(dir, "data.xfdf").toPath(), "<xfdf><fields><field name='person'><field name='name'><value>Ada</value></field></field>"
                + "<field name='city'><value>Paris</value></field></fields></xfdf>");
        // Populates through the person subform, reads the filled file back into struct r, and then
        // tries a populate with subform index 2, which must fail.
        String out = run("form.cfm", "<cfset dir = getDirectoryFromPath(getCurrentTemplatePath())>"
                + "<cfpdfform action='populate' source='#dir#form.pdf' datafile='#dir#data.xfdf' destination='#dir#filled.pdf' overwrite='yes'>"
                + "<cfpdfsubform name='person'></cfpdfsubform></cfpdfform>"
                + "<cfpdfform action='read' source='#dir#filled.pdf' result='r'/><cfoutput>[#r.person.name# #r.city#]</cfoutput>"
                + "<cftry><cfpdfform action='populate' source='#dir#form.pdf' destination='#dir#x.pdf'>"
                + "<cfpdfsubform name='person' index='2'></cfpdfsubform></cfpdfform>"
                + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>");
        assertTrue(out.contains("[Ada Paris]"), out);
        // The message thrown for the populate that uses subform index 2.
        assertTrue(out.contains("An index above 1 is not valid"), out);
        try (PDDocument filled = load("filled.pdf")) {
            // The values must also be stored in the file itself, under the fully qualified field
            // names.
            assertEquals("Ada", filled.getDocumentCatalog().getAcroForm().getField("person.name").getValueAsString());
            assertEquals("Paris", filled.getDocumentCatalog().getAcroForm().getField("city").getValueAsString());
        }
    }

    @Test
    void pageRedactionMarksLeaveNoFileOpen() throws Exception {
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage(PDRectangle.LETTER));
            d.save(new File(dir, "tored.pdf"));
        }
        String marked = new File(dir, "marked.pdf").getCanonicalPath();
        // Marks one rectangle, {10, 20, 110, 60}, on page "1" and closes the result at once.
        new PDFDocOperation().markForRedaction(marked, new File(dir, "tored.pdf").getPath(), null, "1", new int[][] { { 10, 20, 110, 60 } },
                true, 1, null, false).close();
        // On Linux, /proc/self/fd lists the process's open descriptors. Each is resolved to its
        // target, and none may still point at marked.pdf.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(marked.equals(fd.getCanonicalPath()), fd.getPath());
    }

    @Test
    void pdfFormInDocumentGoesBetweenItsSections() throws Exception {
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage(PDRectangle.LETTER);
            d.addPage(p);
            try (PDPageContentStream text = new PDPageContentStream(d, p)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.newLineAtOffset(72, 700);
                text.showText("Form page");
                text.endText();
            }
            PDAcroForm form = new PDAcroForm(d);
            d.getDocumentCatalog().setAcroForm(form);
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            form.setFields(List.of(field));
            d.save(new File(dir, "docform.pdf"));
        }
        // A cfpdfform read placed inside cfdocument must insert the form file's pages at that
        // position, between the two sections.
        String form = "<cfpdfform action='read' source='#dir#docform.pdf'/>";
        run("docform.cfm", "<cfset dir = getDirectoryFromPath(getCurrentTemplatePath())>"
                + "<cfdocument format='pdf' filename='#dir#merged.pdf' overwrite='yes'><cfdocumentsection><p>One</p></cfdocumentsection>"
                + form + "<cfdocumentsection><p>Two</p></cfdocumentsection></cfdocument>");
        // This page holds two forms in one cfdocument and must fail with a 500. It is fetched
        // directly because run requires a 200.
        Files.writeString(new File(dir, "twoforms.cfm").toPath(), "<cfset dir = getDirectoryFromPath(getCurrentTemplatePath())>"
                + "<cfdocument format='pdf' name='x'>" + form + form + "</cfdocument>");
        HttpURLConnection two = open("/documentpagestest/twoforms.cfm");
        assertEquals(500, two.getResponseCode());
        assertTrue(new String(stream(two).readAllBytes(), StandardCharsets.UTF_8).contains("More than one pDFForm"));
        try (PDDocument doc = load("merged.pdf")) {
            // Three pages are expected: section One, then the form's page, then section Two.
            assertEquals(3, doc.getNumberOfPages());
            assertEquals("One\nForm page\nTwo\n", new PDFTextStripper().getText(doc));
        }
    }

    @Test
    void htmlToPdfWithHeaderHasThePageSizeAskedFor() throws Exception {
        // _PAGENUMBER and _LASTPAGENUMBER in the header must become the page number and the page
        // total.
        run("h2p.cfm", "<cfhtmltopdf destination='#getDirectoryFromPath(getCurrentTemplatePath())#h2p.pdf' overwrite='yes' pagetype='A4' orientation='landscape'>"
                + "<cfhtmltopdfitem type='header'>Page _PAGENUMBER of _LASTPAGENUMBER</cfhtmltopdfitem>"
                + "<p>One</p><cfhtmltopdfitem type='pagebreak'/><p>Two</p></cfhtmltopdf>");
        try (PDDocument doc = load("h2p.pdf")) {
            assertEquals(2, doc.getNumberOfPages());
            assertEquals(841.68f, doc.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals(594.72f, doc.getPage(0).getMediaBox().getHeight(), 0.01f);
            // Each page's body is followed by its header text, so two pages give "Page 1 of 2" and
            // "Page 2 of 2".
            assertEquals("One\nPage 1 of 2\nTwo\nPage 2 of 2\n", new PDFTextStripper().getText(doc));
        }
        // pagetype='custom' with width 5 and height 7 must give a page of 5 × 72 = 360 by 7 × 72 =
        // 504 points.
        Files.writeString(new File(dir, "h2pbrowser.cfm").toPath(),
                "<cfhtmltopdf pagetype='custom' pagewidth='5' pageheight='7'><p>To the browser</p></cfhtmltopdf>");
        HttpURLConnection browser = open("/documentpagestest/h2pbrowser.cfm");
        assertEquals("application/pdf", browser.getContentType());
        try (PDDocument doc = Loader.loadPDF(stream(browser).readAllBytes())) {
            assertEquals(360f, doc.getPage(0).getMediaBox().getWidth(), 0.01f);
            assertEquals(504f, doc.getPage(0).getMediaBox().getHeight(), 0.01f);
            assertEquals("To the browser", new PDFTextStripper().getText(doc).trim());
        }
    }

    private static PDDocument load(String name) throws Exception {
        return Loader.loadPDF(new File(dir, name));
    }

    private static String run(String name, String page) throws Exception {
        // Writes the page into the served folder and requests it. A non-200 status fails the test
        // with the response body as its message, so the page's error shows.
        Files.writeString(new File(dir, name).toPath(), page);
        HttpURLConnection c = open("/documentpagestest/" + name);
        String body = new String(stream(c).readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(200, c.getResponseCode(), body);
        return body;
    }

    private static HttpURLConnection open(String path) throws Exception {
        // Builds the URL from the port the connector is actually bound to, since the server was
        // started on port "0".
        return (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
    }

    private static InputStream stream(HttpURLConnection c) throws Exception {
        // For a status of 400 or more, getInputStream throws, so the error stream is returned
        // instead. This lets a 500 page's body be read.
        return c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    }
}
