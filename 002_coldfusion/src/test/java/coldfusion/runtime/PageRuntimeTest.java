/*
 * Starts one Tomcat for the whole class and serves a pageruntimetest folder inside the launcher's
 * webapp. Each test writes CFML pages into that folder and requests them over HTTP. run writes a
 * page and returns its trimmed output, or the status and body when the status is not 200. open
 * builds the connection for any page name. Tests that need their own headers or redirect handling
 * call open directly. Several tests share the ormexample datasource, and each creates its own
 * table. stop deletes only the folder's top-level files, so a test that makes a subfolder empties
 * and removes it itself.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The page base as the server runs it: pages requested over HTTP through CfmServlet. */
class PageRuntimeTest {
    private static Tomcat tomcat;
    private static File dir;

    @BeforeAll
    static void start() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        dir = new File(webapp, "pageruntimetest");
        dir.mkdirs();
        // The folder is created before the server starts.
        tomcat = Launcher.start("0");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // Only top-level files are deleted. Any subfolder left behind keeps dir.delete from
        // removing the folder.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    /** Writes the page and answers its output (the status when it is not 200). */
    private static String run(String name, String source) throws Exception {
        // The page is written again on every call, so a repeated name takes the newest source.
        Files.writeString(new File(dir, name).toPath(), source);
        HttpURLConnection c = open(name);
        // When the server answered with an error status, the error stream holds the body.
        // Otherwise the normal input stream does.
        InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        // A non-200 answer comes back as, say, "500 " plus the body. An assertEquals failure then
        // shows the status and the server's message.
        return c.getResponseCode() == 200 ? body : c.getResponseCode() + " " + body;
    }

    private static HttpURLConnection open(String name) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/pageruntimetest/" + name).openConnection();
    }

    @Test
    void pagesAnswerHtmlInTheServersCharset() throws Exception {
        assertEquals("\u00e9t\u00e9", run("charset.cfm", "<cfoutput>\u00e9t\u00e9</cfoutput>"));
        // A second request, made only to read the header, shows the answer is declared as UTF-8
        // HTML.
        assertEquals("text/html;charset=UTF-8", open("charset.cfm").getContentType());
    }

    @Test
    void multipartPostsUploadFilesAndFillTheFormScope() throws Exception {
        // On POST, the page saves the 'doc' part into the temp folder under a unique name. It
        // prints the saved file's text and the 'note' form field, then deletes the file.
        run("upload.cfm", "<cfif cgi.request_method eq 'POST'><cfset r = fileUpload(getTempDirectory(), 'doc', '', 'makeunique')>"
                + "<cfset f = r.serverDirectory & '/' & r.serverFile><cfoutput>#fileRead(f)# #form.note#</cfoutput><cfset fileDelete(f)></cfif>");
        HttpURLConnection c = open("upload.cfm");
        c.setDoOutput(true);
        // The boundary "b" must match the "--b" lines in the body, and "--b--" ends it.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        c.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n\r\nuploaded\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
        // The answer is the uploaded file's text followed by the note, which gives "uploaded hi".
        assertEquals("uploaded hi", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    @Test
    void locationRedirectsAndEndsThePage() throws Exception {
        // The page is written directly rather than through run, because run's connection would
        // follow the redirect. The text "x" before cflocation and "y" after it show that neither
        // reaches the body.
        Files.writeString(new File(dir, "go.cfm").toPath(), "<cfapplication name='go' sessionmanagement='true'>x<cflocation url='a.cfm?b=1' statuscode='301'>y");
        HttpURLConnection c = open("go.cfm");
        c.setInstanceFollowRedirects(false);
        assertEquals(301, c.getResponseCode());
        assertEquals("", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // With session management on, CFID and CFTOKEN are added to the Location. They are joined
        // with & because the URL already has a query string.
        assertTrue(c.getHeaderField("Location").matches("a\\.cfm\\?b=1&CFID=\\d+&CFTOKEN=\\d+"), c.getHeaderField("Location"));
    }

    @Test
    void localesByTheirCFMLNames() throws Exception {
        // The German currency has a comma decimal and a no-break space before the euro sign.
        // getLocale returns the CFML name. The UK date puts the day before the month, with two
        // digits each.
        assertEquals("12,50\u00a0\u20ac German (Standard) 07/01/2024 English (UK)", run("locales.cfm", "<cfset setLocale('German (Standard)')>"
                + "<cfoutput>#LSCurrencyFormat(12.5)# #getLocale()#<cfset setLocale('English (UK)')> #LSDateFormat(createDate(2024, 1, 7))# #getLocale()#</cfoutput>"));
    }

    @Test
    void setEncodingKeepsAssignedURLVariables() throws Exception {
        // url.x was assigned before setEncoding, and it still reads 1 afterward.
        assertEquals("1", run("urlencoding.cfm", "<cfset url.x = 1><cfset setEncoding('url', 'UTF-8')><cfoutput>#url.x#</cfoutput>"));
    }

    @Test
    void timeMaskTAloneIsAOrP() throws Exception {
        // At 21:04, "h" gives 9. A single "t" gives just P, and "tt" gives PM.
        assertEquals("9:04 P 9:04 PM", run("t.cfm", "<cfset d = createDateTime(2024, 11, 3, 21, 4, 5)><cfoutput>#timeFormat(d, 'h:mm t')# #timeFormat(d, 'h:mm tt')#</cfoutput>"));
    }

    @Test
    void tagResultsByNameAreVariables() throws Exception {
        // With result='request.r', the insert's result is stored in a dotted variable: 2 rows.
        // q.name is the first row's value, 'ann'. The filter makes cfdirectory list only tags.cfm,
        // so its count is 1.
        assertEquals("2 ann 2 1", run("tags.cfm", "<cfquery datasource='ormexample'>create table pageruntime(id int, name varchar(9))</cfquery>"
                + "<cfquery datasource='ormexample' result='request.r'>insert into pageruntime values (1, 'ann'), (2, 'bob')</cfquery>"
                + "<cfquery datasource='ormexample' name='q'>select * from pageruntime order by id</cfquery>"
                + "<cfdirectory action='list' directory='#expandPath(\".\")#' name='d' filter='tags.cfm'>"
                + "<cfoutput>#q.recordCount# #q.name# #request.r.recordCount# #d.recordCount#</cfoutput>"));
    }

    @Test
    void dotAccessReadsExceptionsAndQueries() throws Exception {
        // The undefined variable is caught with type Expression. q has 2 rows, its current row is
        // 1 outside a loop, and q.a is the first row's 'b'. e has 0 rows, so e.a prints nothing,
        // which makes "0true". A missing column is null.
        assertEquals("Expression true 2 1 b 0true", run("dot.cfm", "<cftry><cfset x = nothing><cfcatch>"
                + "<cfoutput>#cfcatch.type# #len(cfcatch.message) gt 0#</cfoutput></cfcatch></cftry>"
                + "<cfset q = queryNew('a', 'varchar', [['b'], ['c']])><cfset e = queryNew('a')>"
                + "<cfoutput> #q.recordCount# #q.currentRow# #q.a# #e.recordCount#</cfoutput><cfoutput>#e.a#</cfoutput><cfoutput>#isNull(q.nothing)#</cfoutput>"));
    }

    @Test
    void evaluateTakesArrayAndStructLiterals() throws Exception {
        // evaluate reads array and struct literals: x[2] is 2 and s.a is 1.
        assertEquals("2 1", run("evallit.cfm", "<cfset x = evaluate('[1,2]')><cfset s = evaluate('{a:1}')><cfoutput>#x[2]# #s.a#</cfoutput>"));
    }

    @Test
    void dottedQueryColumnIndexedSetsTheCell() throws Exception {
        // s.q holds the same query as q, so the assignment through s.q changes the first row of q.
        // That gives "v w".
        assertEquals("v w", run("qcell.cfm", "<cfset q = queryNew('col', 'varchar', [['a'], ['b']])><cfset q.col[2] = 'v'>"
                + "<cfset s.q = q><cfset s.q.col[1] = 'w'><cfoutput>#q.col[2]# #q['col'][1]#</cfoutput>"));
    }

    @Test
    void numberConversionIsAnExpressionException() throws Exception {
        assertEquals("Expression: The value \"abc\" cannot be converted to a number.", run("number.cfm",
                "<cftry><cfset x = 'abc' + 1><cfcatch type='expression'><cfoutput>#cfcatch.type#: #cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }

    @Test
    void xmlReadsAsTextAndByDots() throws Exception {
        // toString adds the XML declaration, and x.a.b reaches the first b, which is 1. The root
        // has 2 children, its own text is "t", and its id is 7.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a id=\"7\"><b>1</b><b>2</b>t</a> a 1 2 t 7", run("xml.cfm",
                "<cfset x = xmlParse('<a id=\"7\"><b>1</b><b>2</b>t</a>')><cfoutput>#toString(x)# #x.xmlRoot.xmlName# #x.a.b.xmlText#"
                + " #arrayLen(x.xmlRoot.xmlChildren)# #x.xmlRoot.xmlText# #x.xmlRoot.xmlAttributes.id#</cfoutput>"));
        // the page gives the key in upper case: the attribute is set and removed, not added beside
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a id=\"8\"/> <?xml version=\"1.0\" encoding=\"UTF-8\"?><a/>", run("xmlset.cfm", "<cfset x = xmlParse('<a id=\"7\"/>')><cfset x.xmlRoot.xmlAttributes.id = '8'>"
                + "<cfset y = toString(x.xmlRoot)><cfset structDelete(x.xmlRoot.xmlAttributes, 'id')><cfoutput>#y# #toString(x.xmlRoot)#</cfoutput>"));
    }

    @Test
    void includesResolveAgainstTheIncludingPage() throws Exception {
        // The test checks that '../_top.cfm' resolves from sub/, the folder of the page that
        // contains it, and not from include.cfm's folder. Both variables then show in the page
        // that included them.
        File sub = new File(dir, "sub");
        sub.mkdir();
        Files.writeString(new File(sub, "_inc.cfm").toPath(), "<cfset a = 'sub'><cfinclude template='../_top.cfm'>");
        Files.writeString(new File(dir, "_top.cfm").toPath(), "<cfset b = 'top'>");
        try {
            assertEquals("sub top", run("include.cfm", "<cfinclude template='sub/_inc.cfm'><cfoutput>#a# #b#</cfoutput>"));
        } finally {
            // _top.cfm is at the top level, where stop deletes it. The subfolder and its file must
            // go here.
            new File(sub, "_inc.cfm").delete();
            sub.delete();
        }
    }

    @Test
    void aMappingMapsOnlyWholeFolderNames() throws Exception {
        // The mapping '/page' points at mapapp, and the component's dotted path starts with the
        // folder pageruntimetest. Resolving it must not treat "page" as a prefix of that folder
        // name.
        File app = new File(dir, "mapapp"), sub = new File(dir, "mapsub");
        app.mkdir();
        sub.mkdir();
        Files.writeString(new File(app, "Application.cfc").toPath(), "component { this.name = 'ptmap'; this.mappings = {'/page' = expandPath('.')}; }");
        Files.writeString(new File(sub, "C.cfc").toPath(), "component { function hi() { return 'hi'; } }");
        try {
            // The page sits in mapapp, so that folder's Application.cfc and its mapping apply.
            assertEquals("hi", run("mapapp/m.cfm", "<cfoutput>#createObject('component', 'pageruntimetest.mapsub.C').hi()#</cfoutput>"));
        } finally {
            for (File f : app.listFiles()) f.delete();
            new File(sub, "C.cfc").delete();
            app.delete();
            sub.delete();
        }
    }

    @Test
    void threadResultsAreReadByScopeAndName() throws Exception {
        // After the join, the thread can be reached as cfthread.tq, as cfthread['tq'], or by its
        // bare name. Each way gives COMPLETED and its output.
        assertEquals("COMPLETED hi COMPLETED hi", run("thread.cfm", "<cfthread name='tq' action='run'><cfoutput>hi</cfoutput></cfthread>"
                + "<cfthread action='join' name='tq'><cfoutput>#cfthread.tq.status# #tq.output# #cfthread['tq'].status# #cfthread.tq.output#</cfoutput>"));
    }

    @Test
    void varLocalsAreDefined() throws Exception {
        // k is false because local.x is set only after the check. The var who is defined and not
        // null.
        assertEquals("ann true false false 5", run("local.cfm", "<cffunction name='f'><cfset var who = 'ann'><cfset var k = structKeyExists(local, 'x')>"
                + "<cfset local.x = 5><cfreturn who & ' ' & isDefined('who') & ' ' & isNull(who) & ' ' & k & ' ' & local.x></cffunction>"
                + "<cfoutput>#f()#</cfoutput>"));
    }

    @Test
    void silentFunctionsWriteNothing() throws Exception {
        // output='false' drops the literal text, the cfoutput and the writeOutput inside the
        // function. Only the returned 'q' shows, between the brackets.
        assertEquals("[q]", run("silent.cfm", "<cffunction name='q' output='false'>\n text <cfoutput>out</cfoutput><cfset writeOutput('w')>"
                + "<cfreturn 'q'>\n</cffunction>[<cfoutput>#q()#</cfoutput>]"));
    }

    @Test
    void applicationStartRunsTheListeners() throws Exception {
        File app = new File(dir, "listeners");
        app.mkdir();
        // The first request to a page in this folder starts the application. That registers the
        // 'news' websocket channel and the REST services under pageruntimerest.
        Files.writeString(new File(app, "Application.cfc").toPath(), "component { this.name = 'pageruntimelisteners';"
                + " this.wschannels = [{name = 'news'}]; this.restsettings = {autoregister = true, servicemapping = 'pageruntimerest', usehost = false}; }");
        Files.writeString(new File(app, "Hello.cfc").toPath(), "<cfcomponent rest='true' restpath='hello'><cffunction name='greet'"
                + " access='remote' returntype='string' httpmethod='GET' produces='text/plain'><cfreturn 'hello rest'></cffunction></cfcomponent>");
        try {
            assertEquals("news", run("listeners/index.cfm", "<cfoutput>#arrayToList(wsGetAllChannels())#</cfoutput>"));
            HttpURLConnection rest = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                    + "/rest/pageruntimerest/hello").openConnection();
            // The REST answer is read only after index.cfm has started the application.
            assertEquals("hello rest", new String(rest.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // The registration is removed, because the server stays up for the class's other
            // tests.
            run("unregister.cfm", "<cfset restDeleteApplication('" + app.getCanonicalPath() + "')>");
            for (File f : app.listFiles()) f.delete();
            app.delete();
        }
    }

    @Test
    void methodsOfValuesAndJavaObjects() throws Exception {
        // The page calls methods on a string literal, an array and a struct, and on Java objects.
        // 'abc' has length 3, the array has 4 items after append, "ab" reversed is "ba", and
        // max(3, 9) is 9.
        assertEquals("3 4 true ba 9", run("methods.cfm", "<cfset a = [1, 2, 3]><cfset a.append(4)><cfset st = {a = 1}>"
                + "<cfoutput>#'abc'.len()# #arrayLen(a)# #st.keyExists('a')#"
                + " #createObject('java', 'java.lang.StringBuilder').init('ab').reverse().toString()#"
                + " #createObject('java', 'java.lang.Math').max(3, 9)#</cfoutput>"));
    }

    @Test
    void paramSetsDefaultsAndChecksTypes() throws Exception {
        // Defaults fill url.p and n. A default that is not numeric fails the type check, and the
        // catch prints its message.
        assertEquals("dflt 5 The value abc is not of type numeric.", run("param.cfm", "<cfparam name='url.p' default='dflt'><cfparam name='n' default='5' type='numeric'>"
                + "<cfoutput>#url.p# #n#</cfoutput><cftry><cfparam name='bad' default='abc' type='numeric'>"
                + "<cfcatch><cfoutput> #cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }

    @Test
    void voidFunctionsGiveNull() throws Exception {
        // fileWrite returns nothing, so r is null. The file lands in the page folder, where stop
        // deletes it.
        assertEquals("true hi", run("void.cfm", "<cfset r = fileWrite(expandPath('void.txt'), 'hi')><cfoutput>#isNull(r)# #fileRead(expandPath('void.txt'))#</cfoutput>"));
    }

    @Test
    void spreadsheetReadTakesPathsOfThePage() throws Exception {
        // rel.xlsx is written and read by the same relative name, and both resolve against the
        // page's folder.
        assertEquals("true", run("sheet.cfm", "<cfset q = queryNew('a', 'varchar', [['x']])><cfspreadsheet action='write' filename='rel.xlsx' query='q'>"
                + "<cfoutput>#isSpreadsheetObject(spreadsheetRead('rel.xlsx'))#</cfoutput>"));
    }

    @Test
    void nestedTransactionsJoinTheOuterOne() throws Exception {
        // The inner cftransaction joins the outer one, so the outer rollback also undoes the
        // insert, leaving 0 rows.
        assertEquals("0", run("nestedtx.cfm", "<cfquery datasource='ormexample'>create table nestedtx(v varchar(9))</cfquery><cftransaction>"
                + "<cftransaction><cfquery datasource='ormexample'>insert into nestedtx values ('inner')</cfquery></cftransaction>"
                + "<cftransaction action='rollback'/></cftransaction><cfquery datasource='ormexample' name='q'>select * from nestedtx</cfquery>"
                + "<cfoutput>#q.recordCount#</cfoutput>"));
    }

    @Test
    void queryParamsAreParametersOfTheQuery() throws Exception {
        // The name with an apostrophe is bound as a parameter. list='true' turns '1,2' into two
        // parameters, so l finds 2 rows.
        assertEquals("1 dee's 2", run("queryparam.cfm", "<cfquery datasource='ormexample'>create table queryparam(id int, name varchar(9))</cfquery>"
                + "<cfset n = \"dee's\"><cfquery datasource='ormexample'>insert into queryparam values"
                + " (<cfqueryparam value='1' cfsqltype='cf_sql_integer'>, <cfqueryparam value='#n#'>), (2, 'bob')</cfquery>"
                + "<cfquery datasource='ormexample' name='q'>select * from queryparam where name = <cfqueryparam value='#n#'></cfquery>"
                + "<cfquery datasource='ormexample' name='l'>select * from queryparam where id in (<cfqueryparam value='1,2' list='true'"
                + " cfsqltype='cf_sql_integer'>)</cfquery><cfoutput>#q.id# #q.name# #l.recordCount#</cfoutput>"));
    }

    @Test
    void queriesAreWalkedByFunctionsAndForIn() throws Exception {
        // queryEach prints xyx, and the filter b gt 1 keeps 1 row. The comparator sorts descending
        // to y,x,x, and for-in prints the b values 2, 1, 1.
        assertEquals("xyx 1 y,x,x 211", run("callback.cfm", "<cfscript>function big(r) { return r.b gt 1; } function show(r) { writeOutput(r.a); }"
                + " function desc(r, s) { return compare(s.a, r.a); } q = queryNew('a,b', 'varchar,integer', [['x', 1], ['y', 2], ['x', 1]]);"
                + " queryEach(q, show); writeOutput(' ' & arrayLen(queryFilter(q, big))); querySort(q, desc); writeOutput(' ' & valueList(q.a) & ' ');"
                + " for (row in q) writeOutput(row.b);</cfscript>"));
    }

    /** The service that the web service test publishes. */
    public static class Calc {
        /**
         * The web service test publishes this class by name, and its add answers the page's calls
         * over HTTP.
         */
        public int add(int a, int b) {
            return a + b;
        }
    }

    @Test
    void operationsOfAWebService() throws Exception {
        // A separate Axis server runs the Calc service from the WSDD string. The URLMapper handler
        // maps /axis/services/Calc to that service.
        SimpleAxisServer axis = new SimpleAxisServer();
        axis.setMyConfig(new XMLStringProvider("<deployment xmlns='http://xml.apache.org/axis/wsdd/'"
                + " xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'><transport name='http'><requestFlow>"
                + "<handler type='java:org.apache.axis.handlers.http.URLMapper'/></requestFlow></transport>"
                + "<service name='Calc' provider='java:RPC'><parameter name='className' value='" + Calc.class.getName() + "'/>"
                + "<parameter name='allowedMethods' value='*'/></service></deployment>"));
        // A ServerSocket on port 0 gets a free port, and the page's WSDL URL reads it back.
        axis.setServerSocket(new ServerSocket(0));
        axis.start(true);
        try {
            // The service is called once with arguments by position and once by name: 3 + 4 = 7
            // and 1 + 2 = 3.
            assertEquals("7 3", run("ws.cfm", "<cfset ws = createObject('webservice', 'http://127.0.0.1:"
                    + axis.getServerSocket().getLocalPort() + "/axis/services/Calc?wsdl')><cfoutput>#ws.add(3, 4)# #ws.add(a = 1, b = 2)#</cfoutput>"));
        } finally {
            // The Axis server is stopped in finally, even when the assertion fails.
            axis.stop();
        }
    }
}
