package coldfusion.xml.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * A component's remote functions published as a web service by CFCServlet: its WSDL, a SOAP call,
 * and a page that consumes the service back through createObject("webservice", url), with the
 * Axis 1 proxy, and with the Axis 2 one (wsversion 2) from the document/literal WSDL; a plain CFC
 * request answers the function's result alone.
 */
class CFCServletTest {

    @Test
    void componentIsPublishedAndConsumed() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "soaptest");
        dir.mkdirs();
        File cfc = new File(dir, "Calc.cfc");
        Files.writeString(cfc.toPath(), "<cfcomponent><cffunction name=\"add\" access=\"remote\" returntype=\"numeric\">"
                + "<cfargument name=\"a\" type=\"numeric\"><cfargument name=\"b\" type=\"numeric\">"
                + "<cfreturn arguments.a + arguments.b></cffunction></cfcomponent>");
        File doc = new File(dir, "CalcDoc.cfc");
        Files.writeString(doc.toPath(), Files.readString(cfc.toPath()).replace("<cfcomponent>", "<cfcomponent style=\"document\">"));
        File plain = new File(dir, "Plain.cfc");
        Files.writeString(plain.toPath(), "<cfcomponent output=\"false\">\n<cffunction name=\"hi\" access=\"remote\" output=\"false\"><cfreturn \"hi\"></cffunction>\n</cfcomponent>");
        File page = new File(dir, "consume.cfm");
        Files.writeString(page.toPath(), "<cfset ws = createObject(\"webservice\", \"http://127.0.0.1:#cgi.server_port#/soaptest/Calc.cfc?wsdl\")>"
                + "<cfset ws2 = createObject(\"webservice\", \"http://127.0.0.1:#cgi.server_port#/soaptest/CalcDoc.cfc?wsdl\", {wsversion=\"2\"})>"
                + "<cfoutput>#ws.add(2, 3.5)# #ws2.add(1, 2)#</cfoutput>");
        Tomcat tomcat = Launcher.start("0");
        try {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/soaptest/";
            String wsdl = body((HttpURLConnection) new URL(base + "Calc.cfc?wsdl").openConnection());
            assertTrue(wsdl.contains("<wsdl:operation name=\"add\""), wsdl);
            HttpURLConnection call = (HttpURLConnection) new URL(base + "Calc.cfc").openConnection();
            call.setDoOutput(true);
            call.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            call.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = call.getOutputStream()) {
                out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                        + "<soapenv:Body><ns1:add xmlns:ns1=\"http://soaptest\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<A xsi:type=\"xsd:double\">2</A><B xsi:type=\"xsd:double\">3.5</B></ns1:add></soapenv:Body></soapenv:Envelope>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            String answer = body(call);
            assertEquals(200, call.getResponseCode(), answer);
            assertTrue(answer.contains(">5.5</addReturn>"), answer);
            // a CFC request: a component with output="false" writes only the function's result
            assertEquals("hi", body((HttpURLConnection) new URL(base + "Plain.cfc?method=hi&returnformat=plain").openConnection()));
            assertEquals("5.5 3", body((HttpURLConnection) new URL(base + "consume.cfm").openConnection()).trim());
        } finally {
            tomcat.stop();
            tomcat.destroy();
            page.delete();
            plain.delete();
            doc.delete();
            cfc.delete();
            dir.delete();
        }
    }

    private static String body(HttpURLConnection c) throws Exception {
        return new String((c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
    }
}
