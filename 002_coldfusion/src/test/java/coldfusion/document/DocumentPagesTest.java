package coldfusion.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Documents and charts made by pages on the started server, their files read back with PDFBox and ImageIO. */
class DocumentPagesTest {
    private static Tomcat tomcat;
    private static File dir;

    @BeforeAll
    static void start() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        dir = new File(webapp, "documentpagestest");
        dir.mkdirs();
        tomcat = Launcher.start("0");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    @Test
    void watermarkTextAndExtractedTextUseTheFontSet() throws Exception {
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
                + "<cfoutput>#fileRead(dir & 'wm.txt')#</cfoutput>");
        assertTrue(out.contains("<Page pageNumber=\"1\">DRAFT Body text</Page>"), out);
        try (PDDocument wm = load("wm.pdf")) {
            assertEquals(1, wm.getNumberOfPages());
        }
    }

    private static PDDocument load(String name) throws Exception {
        return Loader.loadPDF(new File(dir, name));
    }

    private static String run(String name, String page) throws Exception {
        Files.writeString(new File(dir, name).toPath(), page);
        HttpURLConnection c = open("/documentpagestest/" + name);
        String body = new String(stream(c).readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(200, c.getResponseCode(), body);
        return body;
    }

    private static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
    }

    private static InputStream stream(HttpURLConnection c) throws Exception {
        return c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    }
}
