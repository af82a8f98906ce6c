/*
 * Pushes CFML source through the translator and checks either the page's output or the error
 * raised. translate writes the source into a temporary folder and calls translate(File) on a new
 * translator by reflection, getting class bytes keyed by class name. load defines those classes in
 * a throwaway class loader. run wires a fresh page context around the page class and returns
 * everything the page wrote, so each expected string joins all of a template's output.
 */
package coldfusion.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tools.CompilerContext;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Templates through the translator (source, tree, class files) and run as page classes. The
 * translator is reached by name, as TemplateClassLoader does; while it is not in the build
 * (it needs the complete CFPage) the tests are skipped.
 */
class NeoTranslatorTest {
    /**
     * JUnit gives each test a fresh folder. Templates, components and the datasource file are
     * written there, and components are later found by their full path in it.
     */
    @TempDir
    Path dir;

    private Map<String, byte[]> translate(String source) throws Throwable {
        return translate("page.cfm", source);
    }

    private Map<String, byte[]> translate(String fileName, String source) throws Throwable {
        Class<?> translator;
        try {
            translator = Class.forName("coldfusion.compiler.NeoTranslator");
        } catch (ClassNotFoundException e) {
            translator = null;
        }
        // When the class is missing, the test is aborted, which JUnit reports as skipped rather
        // than failed.
        assumeTrue(translator != null, "the CFML translator is not in the build");
        File file = dir.resolve(fileName).toFile();
        // The tests rely on the file name: Thing.cfc gives the component name Thing, and page.cfm
        // appears as the file name in the page's stack frames.
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        Object t = translator.getConstructor(ServletContext.class).newInstance(new CompilerContext());
        try {
            return (Map<String, byte[]>) translator.getMethod("translate", File.class).invoke(t, file);
        } catch (InvocationTargetException e) {
            // The reflective call wraps whatever the translator throws. Unwrapping it lets the
            // tests see the translator's own exception type and call its getLine.
            throw e.getCause();
        }
    }

    private Class<?> load(Map<String, byte[]> classes) throws ClassNotFoundException {
        // loadClass asks the parent first, so findClass serves only names the parent lacks. Nested
        // classes, named with '$', are defined from the same map when the page class first uses
        // them.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] b = classes.get(name);
                if (b == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, b, 0, b.length);
            }
        };
        // The page or component class is the first name without '$', so each template is expected
        // to produce one top-level class.
        return loader.loadClass(classes.keySet().stream().filter(n -> n.indexOf('$') < 0).findFirst().get());
    }

    private String run(String source) throws Throwable {
        CfJspPage page = (CfJspPage) load(translate(source)).getDeclaredConstructor().newInstance();
        NeoPageContext context = new NeoPageContext();
        StringWriter out = new StringWriter();
        // Page output goes to the StringWriter pushed as the body, and it is complete only after
        // the flush below.
        context.pushBody(out);
        page.pageContext = context;
        context.setPage(page);
        page.setVariableScope(context.getVariableScope(), null);
        // The template's functions are registered before the body runs, so calls in the body find
        // them.
        page.registerUDFs();
        FusionContext fc = new FusionContext();
        // built-ins call back the functions they are given on the request's page
        fc.pageContext = context;
        page.invoke(fc);
        context.getOut().flush();
        return out.toString();
    }

    @Test
    void runsTagsScriptAndFunctions() throws Throwable {
        String page = "<cfset x = 3><cfset name = \"World\">"
                + "<cfoutput>Hello #name#! #x + 1# ##</cfoutput>#x#"
                + "<cfif x GT 3>big<cfelseif x EQ 3>three<cfelse>small</cfif><cfset y = 3><cfif x EQ y AND name NEQ 'w'>=</cfif>"
                + "<cfoutput><cfloop index=\"i\" from=\"3\" to=\"1\" step=\"-1\">[#i#]</cfloop></cfoutput>"
                + "<cffunction name=\"twice\"><cfargument name=\"n\"><cfreturn n * 2></cffunction>"
                + "<cfscript>total = 0; for (j = 1; j LTE 4; j = j + 1) { if (j EQ 3) continue; total += j; }"
                + "k = 0; while (true) { k++; if (k GE 5) break; }"
                + "function add(a, b) { var s = a + b; return s; }"
                + "WriteOutput(' ' & total & ' ' & k & ' ' & twice(add(1, 2)) & ' a#x#b');</cfscript>";
        // Inside cfoutput, ## writes one #, while #x# outside cfoutput stays literal, giving ##x#.
        // The loop counts down 3, 2, 1. The script sums 1 + 2 + 4 = 7 (3 is skipped), stops k at
        // 5, and twice(add(1, 2)) gives 6; '#x#' inside the script string becomes 3.
        assertEquals("Hello World! 4 ##x#three=[3][2][1] 7 5 6 a3b", run(page));
    }

    @Test
    void setsNumbersIntoArraysAndStructs() throws Throwable {
        // <cfset "dyn" = 5> sets a variable named by a string, and arr[2] keeps the boolean true.
        assertEquals("42 31 5 true", run("<cfset arr = []><cfset arr[1] = 42><cfset st = {}><cfset st[\"age\"] = 31>"
                + "<cfset \"dyn\" = 5><cfset arr[2] = true><cfoutput>#arr[1]# #st.age# #dyn# #arr[2]#</cfoutput>"));
    }

    @Test
    void indexesXmlNodeListsInline() throws Throwable {
        // Both an xmlSearch result and repeated child elements are indexed from 1, so [2] is the
        // second book.
        assertEquals("two two", run("<cfset x = xmlParse('<lib><book>one</book><book>two</book></lib>')>"
                + "<cfoutput>#xmlSearch(x, '//book')[2].xmlText# #x.xmlRoot.book[2].xmlText#</cfoutput>"));
    }

    @Test
    void indexesQueryColumnsByBracket() throws Throwable {
        // q['name'][2] and q[c][2] read row 2 by a literal and by a variable column name.
        // Assigning q[c][1] changes the row that q.name[1] then reads. The space between the
        // outputs is page text.
        assertEquals("bob bob cy", run("<cfset q = queryNew('name', 'varchar', [['ann'], ['bob']])><cfset c = 'name'>"
                + "<cfoutput>#q['name'][2]# #q[c][2]#</cfoutput> <cfset q[c][1] = 'cy'><cfoutput>#q.name[1]#</cfoutput>"));
    }

    @Test
    void setsIntoTwoDimensionalArrays() throws Throwable {
        // Assigning m[1][1] must create row 1 of the empty two-dimensional array before the cell
        // can be set.
        assertEquals("x", run("<cfset m = arrayNew(2)><cfset m[1][1] = 'x'><cfoutput>#m[1][1]#</cfoutput>"));
    }

    @Test
    void readsTagSyntax() throws Throwable {
        String page = "<cffunction name=\"f\"><cfargument name=\"s\"><cfset var x = 1><cfset var y = s><cfreturn x + listLen(y)></cffunction>"
                + "<cftry><cfpdf action=\"getinfo\" source=\"none.pdf\" name=\"i\">no<cfcatch>caught</cfcatch></cftry>"
                + "<cfif false><cfpdf action=\"merge\" destination=\"x.pdf\"><cfpdfparam source=\"a.pdf\"></cfpdf></cfif>"
                + "<cfoutput> #f('a,b')# #'a,b'.listLen()# #[1, 2].len()# #{a: 1}.keyExists('a')# #'hello'.find('l')#</cfoutput>";
        // cfpdf on a missing file throws before "no" is written, so only the catch text shows, and
        // the cfpdf inside cfif false is never run. f('a,b') is 1 + 2, and 'hello'.find('l') is
        // the 1-based position 3.
        assertEquals("caught 3 2 2 true 3", run(page));
    }

    @Test
    void dateMembersTakeTheDateWhereTheFunctionDoes() throws Throwable {
        // Adding 20 days to 31 January 2024 gives 20 February. n is the 20 days between the two
        // dates, and the month part of e is 2.
        assertEquals("2024-02-20 20 2", run("<cfset d = createDate(2024, 1, 31)><cfset e = d.add(\"d\", 20)><cfset n = e.diff(\"d\", d)>"
                + "<cfoutput>#dateFormat(e, 'yyyy-mm-dd')# #n# #e.datePart('m')#</cfoutput>"));
    }

    @Test
    void loopsOverQueryRows() throws Throwable {
        String page = "<cfset q = queryNew('dept,name', 'varchar,varchar', [['A', 'ann'], ['A', 'al'], ['B', 'bob']])><cfset name = 'x'>"
                + "<cfoutput query=\"q\">#currentRow#/#q.recordCount##name# </cfoutput>"
                + "<cfoutput query=\"q\" group=\"dept\">[#dept#:<cfoutput>#name#</cfoutput>]</cfoutput>"
                + "<cfoutput query=\"q\" maxrows=\"1\">#name#</cfoutput>"
                + "<cfoutput><cfloop query=\"q\" startrow=\"2\">#q.currentRow##name#<cfif currentRow EQ 2><cfcontinue></cfif>;</cfloop> #name#</cfoutput>"
                + "<cffunction name=\"names\"><cfargument name=\"rows\"><cfset var all = \"\"><cfloop query=\"rows\"><cfset all &= name></cfloop>"
                + "<cfreturn all></cffunction><cfoutput> #names(q)#</cfoutput><cfloop query=\"q\" endrow=\"1\"><cfoutput>/#name#</cfoutput></cfloop>"
                + "<cfoutput query=\"q\" maxrows=\"1\"> #valueList(q.name, '|')# #q.name[3]# #q['dept']#</cfoutput>";
        // Inside a query loop the unscoped name reads the column, not the variable 'x', which
        // shows again once the loop ends. group="dept" writes each department once with its names
        // nested, cfcontinue at row 2 skips that row's ';', and maxrows and endrow stop after row
        // 1. Row 1 is also the row q['dept'] reads there.
        assertEquals("1/3ann 2/3al 3/3bob [A:annal][B:bob]ann2al3bob; x annalbob/ann ann|al|bob bob A", run(page));
    }

    @Test
    void queriesTakeTheirBodyAsSql() throws Throwable {
        // The datasource file names an in-memory H2 database, and DB_CLOSE_DELAY=-1 keeps it open
        // for the life of the JVM.
        Path ds = dir.resolve("neo-datasource.xml");
        Files.writeString(ds, "<wddxPacket version='1.0'><header/><data><struct type='coldfusion.server.ConfigMap'>"
                + "<var name='db'><struct type='coldfusion.server.ConfigMap'>"
                + "<var name='url'><string>jdbc:h2:mem:translatortest;DB_CLOSE_DELAY=-1</string></var>"
                + "<var name='class'><string>org.h2.Driver</string></var><var name='username'><string>sa</string></var>"
                + "</struct></var></struct></data></wddxPacket>");
        // The drivers file is found relative to the working directory, which must be the project
        // folder.
        coldfusion.sql.Executive service = new coldfusion.sql.Executive(new File("src/main/webapp/WEB-INF/cfroot/lib/neo-drivers.xml"),
                ds.toFile(), dir.toString());
        service.load();
        // Registered with ServiceFactory so that the page's cfquery tags with datasource="db"
        // reach this database.
        coldfusion.server.ServiceFactory.setDataSourceService(service);
        String page = "<cfquery datasource=\"db\">create table people(id int, name varchar(20))</cfquery>"
                + "<cfset who = \"O'Brien\"><cfset n = 2><cfset clause = \"where id = 2\">"
                + "<cfquery datasource=\"db\">insert into people values (1, 'ann'), (#n#, '#who#')</cfquery>"
                + "<cfquery name=\"q\" datasource=\"db\">select name from people #PreserveSingleQuotes(clause)#</cfquery>"
                + "<cfoutput query=\"q\">#q.recordCount# #name#</cfoutput>"
                + "<cftry><cfquery datasource=\"db\">select #nosuch# from people</cfquery><cfcatch> caught</cfcatch></cftry> after";
        // Only the row with id 2 matches, so recordCount is 1 and the name keeps the apostrophe of
        // O'Brien, inserted through #who#. The undefined #nosuch# in the last query is caught, and
        // the page goes on to write "after".
        assertEquals("1 O'Brien caught after", run(page));
    }

    @Test
    void functionArgumentsTakeDefaultsAndChecks() throws Throwable {
        String page = "<cffunction name=\"greet\"><cfargument name=\"who\" default=\"World\"><cfargument name=\"n\" type=\"numeric\" default=\"1\">"
                + "<cfreturn arguments.who & n & structKeyList(arguments)></cffunction>"
                + "<cfscript>function need(required string s, numeric k = 2) { return s & arguments.k; }</cfscript>"
                + "<cfoutput>#greet()# #greet('Ann', 3)# #need('x')# #need(argumentCollection = {s: 'y', k: 5})#</cfoutput>"
                + "<cftry><cfset need()><cfcatch><cfoutput> #cfcatch.getMessage()#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset greet('a', 'zz')><cfcatch><cfoutput> #cfcatch.getClass().getSimpleName()#</cfoutput></cfcatch></cftry>";
        // greet() takes both defaults, giving World, 1 and the key list who,n. argumentCollection
        // passes s and k by name. need() without s fails with the message shown, and 'zz' for the
        // numeric n fails with ArgumentMismatchException.
        assertEquals("World1who,n Ann3who,n x2 y5 The s argument of the function need is required but was not passed in."
                + " ArgumentMismatchException", run(page));
    }

    @Test
    void caughtJavaExceptionsReadLikeAnyOther() throws Throwable {
        // For a Java exception, message is the exception's own message, type is its class name and
        // detail is empty, so nothing follows the second '|' before the next output.
        assertEquals("For input string: \"zz\"|java.lang.NumberFormatException| NoSuchClass|java.lang.ClassNotFoundException",
                run("<cftry><cfset Integer = createObject(\"java\", \"java.lang.Integer\")><cfset Integer.parseInt(\"zz\")>"
                + "<cfcatch><cfoutput>#cfcatch.message#|#cfcatch.type#|#cfcatch.detail#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset createObject(\"java\", \"NoSuchClass\")><cfcatch><cfoutput> #cfcatch.message#|#cfcatch.type#</cfoutput></cfcatch></cftry>"));
        // a built-in's own exception, wrapped on its way out, is caught as itself
        assertEquals("CFLocale mgr: locale=Klingon.", run("<cftry><cfset setLocale(\"Klingon\")><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }

    @Test
    void translatesOffARequestThread() throws Throwable {
        File file = dir.resolve("Listener.cfc").toFile();
        Files.writeString(file.toPath(), "component { function onIncomingMessage(event) { return 1; } }");
        // With no current request context and no servlet context, a component with one function is
        // still expected to translate, into two classes.
        FusionContext.setCurrent(null);
        Map<String, byte[]> classes = new NeoTranslator(null).translate(file);
        assertEquals(2, classes.size());
    }

    @Test
    void threadsRunTheirBodyAsAFunction() throws Throwable {
        coldfusion.tagext.TagPages.page(null);
        String page = "<cfset shared = {}><cfset i = 1>"
                + "<cfthread action=\"run\" name=\"t#i#\" n=\"#i * 10#\"><cfset var twice = attributes.n * 2><cfset shared[\"k\" & attributes.n] = twice></cfthread>"
                + "<cfthread action=\"join\" name=\"t1\"><cfoutput>#shared.k10#</cfoutput>";
        // The thread's name and attribute n are interpolated from i, giving t1 and 10. The var in
        // its body works because the body runs as a function, and after the join shared.k10 holds
        // 20.
        assertEquals("20", run(page));
    }

    @Test
    void returnAndBreakRunFinally() throws Throwable {
        // f's finally writes f before the returned r is output. In the loop, the finally writes 1
        // on a normal pass and 2 when cfbreak leaves, so 3 never appears.
        assertEquals("fr12", run("<cffunction name=\"f\"><cftry><cfreturn \"r\"><cffinally><cfoutput>f</cfoutput></cffinally></cftry></cffunction>"
                + "<cfoutput>#f()#</cfoutput><cfloop from=\"1\" to=\"3\" index=\"i\"><cftry><cfif i EQ 2><cfbreak></cfif>"
                + "<cffinally><cfoutput>#i#</cfoutput></cffinally></cftry></cfloop>"));
    }

    @Test
    void forVarCounterIsLocal() throws Throwable {
        // The var counter ends at 3, the first value that fails i LTE 2, and stays in f's local
        // scope, so isDefined('i') on the page is false.
        assertEquals("3 false", run("<cfscript>function f() { for (var i = 1; i LTE 2; i++) {} return i; } writeOutput(f() & ' ' & isDefined('i'));</cfscript>"));
    }

    @Test
    void clientCodeBecomesScript() throws Throwable {
        String page = "<cfclient><cfscript>function two(a) { return arrayLen(a) EQ 2; }\nvar a = [1, 2];"
                + " if (two(a)) { writeOutput(\"two \" & a[2]); }</cfscript></cfclient>";
        // arrayLen becomes .length, & becomes a String concatenation, and the 1-based a[2] becomes
        // a[2 - 1].
        assertEquals("<script type=\"text/javascript\">\nfunction two(a) {\n  return ((a).length == 2);\n}\nvar a = [1, 2];\n"
                + "if (two(a)) {\n  document.write((String(\"two \") + String(a[2 - 1])));\n}\n</script>", run(page));
        // The client script adds no class of its own, so the page translates to a single class.
        assertEquals(1, translate(page).size());
    }

    @Test
    void clientCustomTagRunsInScript() throws Throwable {
        // greet.cfm is translated into the same folder as page.cfm before the page that uses it.
        // Its body becomes a function called with the attributes, whose keys are upper-cased.
        translate("greet.cfm", "<cfscript>writeOutput(\"Hi \" & attributes.who);</cfscript>");
        assertEquals("<script type=\"text/javascript\">\n(function(attributes) {\n  document.write((String(\"Hi \") + String(attributes.WHO)));\n})"
                + "({\"WHO\": \"Ann\"});\n</script>", run("<cfclient><cf_greet who=\"Ann\"></cfclient>"));
    }

    @Test
    void clientLoopsCountInNumbers() throws Throwable {
        // Literal bounds stay plain numbers, while #n# is wrapped in Number. step -1 turns the
        // test into >= and the step into += -1.
        assertEquals("<script type=\"text/javascript\">\nfor (var i = 1; i <= 3; i += 1) {\n}\nfor (var j = 3; j >= Number(n); j += -1) {\n}\n</script>",
                run("<cfclient><cfloop from=\"1\" to=\"3\" index=\"i\"></cfloop><cfloop from=\"3\" to=\"#n#\" step=\"-1\" index=\"j\"></cfloop></cfclient>"));
    }

    @Test
    void clientOperatorsFollowCFML() throws Throwable {
        // + adds as numbers. EQ compares as numbers only when both sides are numeric and not
        // blank, and otherwise compares lower-cased strings.
        assertEquals("<script type=\"text/javascript\">\nx = (Number(n) + Number(1));\nif (((a, b) => isNaN(a) || isNaN(b) || String(a).trim() === \"\" "
                + "|| String(b).trim() === \"\" ? String(a).toLowerCase() == String(b).toLowerCase() : Number(a) == Number(b))(s, \"ann\")) {\n}\n</script>",
                run("<cfclient><cfset x = n + 1><cfif s EQ \"ann\"></cfif></cfclient>"));
    }

    @Test
    void clientFunctionsReadArgumentsByName() throws Throwable {
        // arguments.name finds the parameter despite the different case and is written with the
        // declared spelling Name.
        assertEquals("<script type=\"text/javascript\">\nfunction f(Name) {\n  return Name.first;\n}\n</script>",
                run("<cfclient><cfscript>function f(Name) { return arguments.name.first; }</cfscript></cfclient>"));
    }

    @Test
    void clientIndexByVariableReadsStructKeys() throws Throwable {
        // Subtracting 1 only when s is an array keeps CFML's 1-based index; on a struct, k is used
        // as the key.
        assertEquals("<script type=\"text/javascript\">\nv = s[Array.isArray(s) ? k - 1 : k];\n</script>", run("<cfclient><cfset v = s[k]></cfclient>"));
    }

    @Test
    void translatesComponents() throws Throwable {
        Class<?> cfc = load(translate("Thing.cfc", "<cfcomponent output=\"false\"><cfproperty name=\"size\">"
                + "<cffunction name=\"getSize\"><cfargument name=\"inUnits\"><cfreturn 42></cffunction></cfcomponent>"));
        // metaData is a static field of the component class. Name comes from the file name,
        // Functions lists getSize with its parameter inUnits, and Properties holds size.
        Map<?, ?> meta = (Map<?, ?>) cfc.getField("metaData").get(null);
        assertEquals("Thing", meta.get("Name"));
        Object[] functions = (Object[]) meta.get("Functions");
        assertEquals("inUnits", ((Map<?, ?>) ((Object[]) ((Map<?, ?>) functions[0]).get("Parameters"))[0]).get("Name"));
        assertEquals(1, ((Object[]) meta.get("Properties")).length);
        assertEquals("false", cfc.getMethod("getOutput").invoke(cfc.getDeclaredConstructor().newInstance()));
        // A component that extends itself fails translation, and the exception is checked by its
        // simple name.
        Throwable t = assertThrows(Throwable.class, () -> translate("Self.cfc", "component extends=\"self\" { }"));
        assertEquals("RecursiveDefinitionException", t.getClass().getSimpleName());
    }

    @Test
    void saveContentKeepsItsBody() throws Throwable {
        // The body keeps both its plain text and the cfoutput value, giving "a 2". An empty
        // cfsavecontent still defines e, which prints as nothing between its brackets.
        assertEquals("[a 2][]", run("<cfsavecontent variable=\"s\">a <cfoutput>#1 + 1#</cfoutput></cfsavecontent>"
                + "<cfsavecontent variable=\"e\"></cfsavecontent><cfoutput>[#s#][#e#]</cfoutput>"));
    }

    @Test
    void componentsExtendTheirBase() throws Throwable {
        Files.writeString(dir.resolve("Base.cfc"), "component { function init(n) { variables.n = n; return this; }"
                + " function who() { return 'base ' & n; } private function greet() { return 'hi '; } function hi() { return greet() & who(); } }");
        Files.writeString(dir.resolve("Kid.cfc"), "component extends=\"Base\" { function who() { return 'kid/' & super.who(); } }");
        // init stores 'ann' and returns this, so k is the initialised Kid. hi() calls Base's
        // private greet and then Kid's who, which puts 'kid/' before super.who().
        String kid = "<cfset k = createObject('component', '" + dir.resolve("Kid.cfc") + "').init('ann')>";
        assertEquals("hi kid/base ann true", run(kid + "<cfoutput>#k.hi()# #isInstanceOf(k, 'Base')#</cfoutput>"));
        // a private function is called by the component's own functions only; a missing one is named
        assertThrows(coldfusion.runtime.TemplateProxy.InvalidMethodNameException.class, () -> run(kid + "<cfset k.greet()>"));
        assertThrows(coldfusion.runtime.TemplateProxy.InvalidMethodNameException.class, () -> run(kid + "<cfset k.nope()>"));
        // a property's default is set in VARIABLES; output="false" keeps the component's body quiet
        Files.writeString(dir.resolve("Prop.cfc"), "<cfcomponent output=\"false\">noise<cfproperty name=\"size\" default=\"3\">"
                + "<cffunction name=\"twice\"><cfreturn size * 2></cffunction></cfcomponent>");
        // size defaults to 3, so twice returns 6, and the literal text noise before the property
        // is not written.
        assertEquals("6", run("<cfoutput>#createObject('component', '" + dir.resolve("Prop.cfc") + "').twice()#</cfoutput>"));
    }

    @Test
    void closuresAreValuesThatReadWhereTheyWereMade() throws Throwable {
        // structEach writes the key upper-cased as P, and f(2) reads the page's n to give 12.
        // outer's closure reads its k and var m to give x * 2 + 100. arrayEach writes 123 after
        // the rest.
        assertEquals("P1 2,4,6 3,6,9 2,3 12 102,104,106 123", run("<cfscript>a = [1, 2, 3]; n = 10; f = function(x) { return x + n; };"
                + " function outer(k) { var m = 100; return arrayMap(a, function(x) { return x * k + m; }); }"
                + " structEach({p: 1}, function(key, v) { writeOutput(key & v); });"
                + " writeOutput(' ' & arrayToList(arrayMap(a, function(x) { return x * 2; })) & ' ' & arrayToList(a.map(function(x) { return x * 3; }))"
                + " & ' ' & arrayToList(a.filter(function(x) { return x GT 1; })) & ' ' & f(2) & ' ' & arrayToList(outer(2)) & ' ');"
                + " arrayEach(a, function(x) { writeOutput(x); });</cfscript>"));
        // a closure made in a component runs on it, also when a built-in calls it back
        Files.writeString(dir.resolve("Scale.cfc"), "component { factor = 3; function run(a) { return arrayMap(a, function(x) { return x * factor; }); } }");
        assertEquals("3,6", run("<cfoutput>#arrayToList(createObject('component', '" + dir.resolve("Scale.cfc") + "').run([1, 2]))#</cfoutput>"));
    }

    @Test
    void elvisGivesTheLeftSideUnlessItIsUndefinedOrNull() throws Throwable {
        // Each d marks a left side that is an undefined variable, a missing key, an out-of-range
        // index, a function returning nothing, an undefined function or an omitted argument.
        // Defined values pass through unchanged.
        assertEquals("a d 1 d d 2 d x d d p d", run("<cfscript>a = 'a'; s = {k: 1}; arr = [2]; function f() { return 'x'; } function none() { }"
                + " function g(p) { return p ?: 'd'; }"
                + " writeOutput((a ?: 'd') & ' ' & (nosuch ?: 'd') & ' ' & (s.k ?: 'd') & ' ' & (s.no ?: 'd') & ' ' & (no.k ?: 'd')"
                + " & ' ' & (arr[1] ?: 'd') & ' ' & (arr[5] ?: 'd') & ' ' & (f() ?: 'd') & ' ' & (none() ?: 'd') & ' ' & (nof(1) ?: 'd')"
                + " & ' ' & g('p') & ' ' & g());</cfscript>"));
    }

    @Test
    void reportsErrorsWithTheirLine() throws Throwable {
        assertEquals(3, line("<cfset a = 1>\n\n<cfif a EQ 1>\n yes\n"));
        assertEquals(2, line("<cfset a = 1>\n<cfset b = (a + )>"));
        // A var outside any function is rejected at its line inside the cfscript block.
        assertEquals(3, line("<cfscript>\nx = 1;\nvar y = 2;\n</cfscript>"));
        // WriteOutput with four arguments is rejected at translation.
        assertEquals(1, line("<cfoutput>#WriteOutput(\"a\", \"b\", \"c\", \"d\")#</cfoutput>"));
        // a run-time error: the page class names its template and the line as the stack frame's
        Throwable t = assertThrows(Throwable.class, () -> run("<cffunction name=\"f\">\n<cfreturn nosuch>\n</cffunction>\n<cfset f()>"));
        StackTraceElement frame = java.util.Arrays.stream(t.getStackTrace()).filter(e -> String.valueOf(e.getFileName()).endsWith("page.cfm"))
                .findFirst().get();
        assertEquals(2, frame.getLineNumber());
    }

    private int line(String source) throws Exception {
        Throwable t = assertThrows(Throwable.class, () -> translate(source));
        // If translate was aborted because the translator is missing, assertThrows caught the
        // abort as a Throwable. assumeTrue aborts again, so the test is skipped rather than
        // failed.
        assumeTrue(!(t instanceof org.opentest4j.TestAbortedException));
        // Otherwise the error must come from the compiler package. Its line is read by reflection
        // because the exception class is not named here.
        assertEquals(true, t.getClass().getName().startsWith("coldfusion.compiler."), t.toString());
        return (Integer) t.getClass().getMethod("getLine").invoke(t);
    }
}
