package pdfgstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Stands in for the PDF generation service (an HTML renderer on another host) that cfhtmltopdf
 * sends pages to (coldfusion.document.webkit.HttpPDFRequestHandler). Under /PDFgServlet/ it
 * answers verify; register (a server's id and RSA public key: the answer is a new session id,
 * eight bytes, encrypted with that key); unregister; and convert (the request XML of
 * PDFgServiceRequestCreator, with the server's id and its token encrypted with the session id
 * under AES, as coldfusion.document.PDFgCryptoUtils does: an unknown session is answered 401).
 * It prints the page's text (tags dropped, paragraphs and line breaks kept, a new page at
 * "page-break-before:always") in Helvetica on pages of the size, orientation and margins asked
 * for, writes the PDF to the output file when one is given, and answers it.
 *
 * java pdfgstandin.PDFgStandIn PORT
 */
public class PDFgStandIn {
    private static final float FONT_SIZE = 12, LEADING = 14.4f;
    private static final double DEFAULT_MARGIN = 0.5;

    private final HttpServer server;
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public PDFgStandIn(int port) throws IOException {
        // Bound to the loopback address, so only this machine can reach it, unlike the service it
        // imitates, which runs on another host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/PDFgServlet/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PDFgStandIn s = new PDFgStandIn(Integer.parseInt(args[0]));
        System.out.println("PDF generation service stand-in: http " + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String call = x.getRequestURI().getPath().substring("/PDFgServlet/".length());
            byte[] body = x.getRequestBody().readAllBytes();
            if (call.equals("verify")) {
                answer(x, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (call.equals("register")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(form.get("modulus")), new BigInteger(form.get("exponent"))));
                long session = random.nextLong() & Long.MAX_VALUE;
                sessions.put(form.get("serverid"), session);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, key);
                answer(x, 200, rsa.doFinal(ByteBuffer.allocate(8).putLong(session).array()), "application/octet-stream");
            } else if (call.equals("unregister")) {
                sessions.remove(form(new String(body, StandardCharsets.UTF_8)).get("serverid"));
                answer(x, 200, new byte[0], "text/plain");
            } else if (call.equals("convert")) {
                Long session = sessions.get(String.valueOf(x.getRequestHeaders().getFirst("X-PDFg-Server")));
                if (session == null || !signedIn(x.getRequestHeaders().getFirst("X-PDFg-Token"), session)) {
                    answer(x, 401, "Not registered".getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
                }
                answer(x, 200, convert(body), "application/pdf");
            } else {
                answer(x, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            answer(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** The token decrypts with the session id: the server read the session id with its private key. */
    private static boolean signedIn(String token, long session) {
        try {
            byte[] all = Base64.getDecoder().decode(token);
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(String.valueOf(session).getBytes(StandardCharsets.UTF_8)), 16);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
            new BigInteger(new String(aes.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] convert(byte[] request) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Map<String, String> r = new HashMap<>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
            r.put(n.getNodeName(), n.getTextContent());
        float width = (float) (Double.parseDouble(r.get("pagewidth")) * 72), height = (float) (Double.parseDouble(r.get("pageheight")) * 72);
        if ("landscape".equalsIgnoreCase(r.get("orientation"))) {
            float w = width;
            width = height;
            height = w;
        }
        float top = margin(r.get("margintop")), bottom = margin(r.get("marginbottom"));
        float left = margin(r.get("marginleft")), right = margin(r.get("marginright"));
        String html;
        // Only the text of the fetched page is kept: images, styles and layout are dropped, where
        // the service renders the whole page.
        try (InputStream in = new URL(r.get("pageurl")).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Every line is set in 12-point Helvetica, whatever fonts, sizes and weights the page asks
        // for.
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            // A new page starts only at a p tag whose own attributes hold
            // page-break-before:always; other elements and stylesheet rules start no page, unlike
            // a full HTML renderer.
            for (String part : html.split("(?i)<p[^>]*page-break-before:\\s*always[^>]*>")) {
                List<String> lines = new ArrayList<>();
                for (String paragraph : text(part).split("\n"))
                    wrap(paragraph.trim(), font, width - left - right, lines);
                int perPage = Math.max(1, (int) ((height - top - bottom) / LEADING));
                for (int i = 0; i == 0 || i < lines.size(); i += perPage) {
                    PDPage page = new PDPage(new PDRectangle(width, height));
                    pdf.addPage(page);
                    try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                        cs.beginText();
                        cs.setFont(font, FONT_SIZE);
                        cs.setLeading(LEADING);
                        cs.newLineAtOffset(left, height - top - FONT_SIZE);
                        for (String line : lines.subList(i, Math.min(lines.size(), i + perPage))) {
                            cs.showText(line);
                            cs.newLine();
                        }
                        cs.endText();
                    }
                }
            }
            pdf.save(out);
        }
        String outputFile = r.get("outputfile");
        if (outputFile != null) {
            File f = new File(outputFile);
            if (f.exists() && !Boolean.parseBoolean(r.get("overwrite")))
                throw new IOException("The file " + outputFile + " exists");
            java.nio.file.Files.write(f.toPath(), out.toByteArray());
        }
        return out.toByteArray();
    }

    private static float margin(String inches) {
        double m = inches == null ? -1 : Double.parseDouble(inches);
        return (float) ((m < 0 ? DEFAULT_MARGIN : m) * 72);
    }

    /** The text of the HTML: one line a paragraph, heading, list item or line break. */
    private static String text(String html) {
        String t = html.replaceAll("(?is)<(script|style|title|head)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr)>", "\n")
                .replaceAll("<[^>]*>", "")
                .replaceAll("[ \\t\\r]+", " ");
        // Only these five entities are decoded; numeric and other named entities stay as written.
        return t.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static void wrap(String paragraph, PDType1Font font, float width, List<String> lines) throws IOException {
        if (paragraph.isEmpty())
            return;
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(next) / 1000 * FONT_SIZE > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        lines.add(line.toString());
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void answer(HttpExchange x, int status, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }
}
