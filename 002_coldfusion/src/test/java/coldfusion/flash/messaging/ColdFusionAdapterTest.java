/*
 * Turns on Flash Remoting and debugging by rewriting neo-runtime.xml and neo-debug.xml in the
 * deployed webapp. It writes two components and an Application.cfc into amftest, starts Tomcat,
 * then sends AMF calls to /flex2gateway/ through one AMFConnection. A single RemotingMessage is
 * reused, with its source, operation and parameters changed before each call. A successful call
 * answers an AcknowledgeMessage whose body is the function's result. A refused one throws
 * ServerStatusException carrying an ErrorMessage. The finally block closes the connection, stops
 * Tomcat, restores both config files from their saved bytes and deletes the created files before
 * the directory.
 */
package coldfusion.flash.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.RemotingMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * With Flash Remoting on (neo-runtime.xml), an AMF call to /flex2gateway/ runs a component's
 * remote function, in the application of its Application.cfc, and answers its result in
 * ActionScript form; a public function is refused.
 */
class ColdFusionAdapterTest {

    @Test
    void amfCallReturnsTheFunctionsResult() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-runtime.xml");
        byte[] built = Files.readAllBytes(config.toPath());
        // replace changes every occurrence of the Flash Remoting flag, whereas the debug file
        // below uses replaceFirst and changes only the first enabled flag.
        Files.writeString(config.toPath(), new String(built, StandardCharsets.UTF_8)
                .replace("<var name='enableFlashRemoting'><boolean value='false'/>", "<var name='enableFlashRemoting'><boolean value='true'/>"));
        // with debugging on, the answers carry the call's debug events
        File debug = new File(webapp, "WEB-INF/cfroot/lib/neo-debug.xml");
        byte[] debugBuilt = Files.readAllBytes(debug.toPath());
        Files.writeString(debug.toPath(), new String(debugBuilt, StandardCharsets.UTF_8)
                .replaceFirst("<var name='enabled'><boolean value='false'/>", "<var name='enabled'><boolean value='true'/>"));
        File dir = new File(webapp, "amftest");
        dir.mkdirs();
        File cfc = new File(dir, "Calc.cfc");
        // add builds a struct with the sum and an array of both arguments, so one call checks a
        // number and a list in the answer.
        Files.writeString(cfc.toPath(), "<cfcomponent><cffunction name=\"add\" access=\"remote\" returntype=\"struct\">"
                + "<cfargument name=\"a\" type=\"numeric\"><cfargument name=\"b\" type=\"numeric\">"
                + "<cfset var r = structNew()><cfset r.sum = arguments.a + arguments.b><cfset r.items = [arguments.a, arguments.b]>"
                + "<cfreturn r></cffunction></cfcomponent>");
        File script = new File(dir, "Script.cfc");
        Files.writeString(script.toPath(), "component { remote function twice(n) { return n * 2; }"
                + " remote function read(s, a) { arrayAppend(a, 1); return s.name & arrayLen(a); } remote function app() { return application.n; } public function sub() { return 1; } }");
        File app = new File(dir, "Application.cfc");
        // onApplicationStart sets application.n to 7, and app() reads it back. That proves remote
        // calls run inside the amftest application.
        Files.writeString(app.toPath(), "component { this.name = 'amftest'; function onApplicationStart() { application.n = 7; return true; } }");
        Tomcat tomcat = Launcher.start("0");
        AMFConnection amf = new AMFConnection();
        try {
            // The connection is opened once and serves every call in this test.
            amf.connect("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/flex2gateway/");
            RemotingMessage call = new RemotingMessage();
            call.setDestination("ColdFusion");
            // The source is the component's dotted path from the webapp root, so amftest.Calc
            // names amftest/Calc.cfc.
            call.setSource("amftest.Calc");
            call.setOperation("add");
            // 2 plus 3.5 gives the 5.5 checked below.
            call.setParameters(Arrays.asList((Object) 2, (Object) 3.5));
            call.setMessageId("1");
            AcknowledgeMessage answer = (AcknowledgeMessage) amf.call(null, call);
            // The debug header is present only because debugging was switched on above.
            assertTrue(String.valueOf(answer.getHeader("debug")).contains("ExecutionTime"), String.valueOf(answer.getHeader("debug")));
            ASObject result = (ASObject) answer.getBody();
            // The struct's keys arrive upper-cased as SUM and ITEMS, not as written in the
            // component.
            assertEquals(5.5, ((Number) result.get("SUM")).doubleValue());
            // The items array [2, 3.5] arrives as a List of size 2.
            assertEquals(2, ((List) result.get("ITEMS")).size());
            call.setSource("amftest.Script");
            call.setOperation("twice");
            call.setParameters(Arrays.asList((Object) 4));
            // twice(4) returns 8.
            assertEquals(8, ((Number) ((AcknowledgeMessage) amf.call(null, call)).getBody()).intValue());
            // a sole untyped object names the arguments; an object and a list arrive as a struct and an array
            ASObject named = new ASObject();
            named.put("n", 5);
            call.setParameters(Arrays.asList((Object) named));
            // The object {n: 5} fills the argument n, so twice returns 10.
            assertEquals(10, ((Number) ((AcknowledgeMessage) amf.call(null, call)).getBody()).intValue());
            call.setOperation("read");
            // named gets its name key after setParameters, and the call still sends it because the
            // list holds the same object. The list ["p"] gains one element in read, so the result
            // is "x" joined with 2.
            call.setParameters(Arrays.asList((Object) named, Arrays.asList("p")));
            named.put("name", "x");
            assertEquals("x2", ((AcknowledgeMessage) amf.call(null, call)).getBody());
            // a typed object (a value object with a component's alias) arrives as that component
            ASObject typed = new ASObject("amftest.Calc");
            typed.put("name", "y");
            call.setParameters(Arrays.asList((Object) typed, Arrays.asList("p")));
            // The typed object still answers s.name with y, and the list again ends with two
            // elements, giving "y2".
            assertEquals("y2", ((AcknowledgeMessage) amf.call(null, call)).getBody());
            call.setOperation("app");
            // The parameters from the previous call are still set. app declares none and returns
            // 7.
            assertEquals(7, ((Number) ((AcknowledgeMessage) amf.call(null, call)).getBody()).intValue());
            call.setOperation("sub");
            // The lambda can use call because that local variable is never reassigned.
            ServerStatusException refused = assertThrows(ServerStatusException.class, () -> amf.call(null, call));
            String fault = ((ErrorMessage) refused.getData()).faultString;
            assertTrue(fault.contains("The method sub of component amftest.Script cannot be called remotely"), fault);
        } finally {
            // The AMF connection closes before Tomcat stops.
            amf.close();
            tomcat.stop();
            tomcat.destroy();
            Files.write(config.toPath(), built);
            Files.write(debug.toPath(), debugBuilt);
            cfc.delete();
            script.delete();
            app.delete();
            dir.delete();
        }
    }
}
