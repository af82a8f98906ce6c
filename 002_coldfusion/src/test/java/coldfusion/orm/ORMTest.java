/*
 * Starts one embedded Tomcat for the whole class. Each test writes its own files into the
 * launcher's webapp directory, usually an application made by app() with persistent CFCs and CFML
 * pages. The test then requests its pages through get() and compares the output, with all
 * whitespace removed, to an expected string. After all tests, Tomcat is stopped and every
 * directory or page in the cleanup list is deleted, so a new test's application name must be added
 * there.
 */
package coldfusion.orm;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ORM applications over HTTP: Application.cfc turns ORM on for the H2 data source of
 * lib/neo-datasource.xml, its persistent CFCs are mapped, their tables made (dbcreate=update).
 */
class ORMTest {

    /**
     * Set once by start() and shared by every test.
     */
    private static File webapp;
    private static Tomcat tomcat;

    @BeforeAll
    static void start() throws Exception {
        webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        tomcat = Launcher.start("0");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        for (String name : new String[] { "ormtestcrud", "ormtestflush", "ormtestrel", "ormtestsearch", "ormtestauto", "ormtestevents", "ormtestreader", "ormtestnone.cfm" }) {
            delete(new File(webapp, name));
        }
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a directory must be empty before delete succeeds.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    private static File app(String name, String ormsettings) throws Exception {
        File dir = new File(webapp, name);
        dir.mkdirs();
        // The extra settings are pasted right after the dbcreate entry, so they must begin with a
        // comma: ", searchenabled = true" gives {dbcreate = 'update', searchenabled = true}.
        write(dir, "Application.cfc", "component { this.name = '" + name + "'; this.ormenabled = true;"
                + " this.datasource = 'ormexample'; this.ormsettings = {dbcreate = 'update'" + ormsettings + "}; }");
        return dir;
    }

    private static void write(File dir, String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
        // Reading the status sends the request. getInputStream throws on an error status, so a
        // failing page's body is taken from getErrorStream instead.
        c.getResponseCode();
        InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        // All whitespace is stripped, which is why expected strings read like "MaryShelley".
        return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", "");
    }

    @Test
    void entitiesAreStoredLoadedQueriedAndDeleted() throws Exception {
        File dir = app("ormtestcrud", "");
        write(dir, "Person.cfc", "<cfcomponent persistent='true' table='ormtest_person'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='name' ormtype='string'>"
                + "<cfproperty name='age' ormtype='integer'></cfcomponent>");
        // Ann is saved first, so with the increment generator she gets id 1, which the page prints
        // and load.cfm fetches by key.
        write(dir, "save.cfm", "<cfset a = entityNew('Person')><cfset a.setName('Ann')><cfset a.setAge(31)><cfset entitySave(a)>"
                + "<cfset entitySave(entityNew('Person', {name='Bob', age=45}))><cfset ormFlush()><cfoutput>saved#a.getId()#</cfoutput>");
        write(dir, "load.cfm", "<cfset p = entityLoadByPK('Person', 1)><cfset bob = entityLoad('Person', {name='Bob'})>"
                + "<cfset old = ormExecuteQuery('from Person where age > ?', [40])>"
                + "<cfoutput>#p.getName()#,#arrayLen(bob)#:#bob[1].getAge()#,#old[1].getName()#</cfoutput>"
                + "<cfset entityDelete(bob[1])><cfset ormFlush()><cfset ormClearSession()>"
                + "<cfoutput>,#arrayLen(entityLoad('Person'))#</cfoutput>");
        assertTrue(get("/ormtestcrud/save.cfm").contains("saved1"));
        // The output reads Ann by key 1, one Bob aged 45, and Bob again as the only person over
        // 40. With Bob deleted and the session cleared, one person is left.
        assertEquals("Ann,1:45,Bob,1", get("/ormtestcrud/load.cfm"));
    }

    @Test
    void theRequestEndFlushesUnlessThePageFailed() throws Exception {
        File dir = app("ormtestflush", "");
        write(dir, "Item.cfc", "<cfcomponent persistent='true' table='ormtest_item'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='name'></cfcomponent>");
        // There is no ormFlush here, so the save reaches the table only through the flush at the
        // end of the request.
        write(dir, "ok.cfm", "<cfset entitySave(entityNew('Item', {name='kept'}))>");
        // The division by zero fails the page after the save, so that entity must not be written.
        write(dir, "fails.cfm", "<cfset entitySave(entityNew('Item', {name='lost'}))><cfset x = 1/0>");
        write(dir, "count.cfm", "<cfoutput>#arrayLen(entityLoad('Item', {name='kept'}))#,#arrayLen(entityLoad('Item', {name='lost'}))#</cfoutput>");
        get("/ormtestflush/ok.cfm");
        get("/ormtestflush/fails.cfm");
        // One "kept" row and no "lost" rows.
        assertEquals("1,0", get("/ormtestflush/count.cfm"));
    }

    @Test
    void oneToManyRelationLoads() throws Exception {
        File dir = app("ormtestrel", "");
        write(dir, "Author.cfc", "<cfcomponent persistent='true' table='ormtest_author'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='name'>"
                + "<cfproperty name='books' fieldtype='one-to-many' cfc='Book' fkcolumn='authorid' cascade='all' inverse='true' singularname='book'>"
                + "</cfcomponent>");
        write(dir, "Book.cfc", "<cfcomponent persistent='true' table='ormtest_book'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='title'>"
                + "<cfproperty name='author' fieldtype='many-to-one' cfc='Author' fkcolumn='authorid'></cfcomponent>");
        // Only the author is saved; the cascade on books stores both books with it.
        write(dir, "save.cfm", "<cfset a = entityNew('Author', {name='Mary Shelley'})>"
                + "<cfloop list='Frankenstein,Mathilda' index='t'><cfset b = entityNew('Book', {title=t})><cfset b.setAuthor(a)><cfset a.addBook(b)></cfloop>"
                + "<cfset entitySave(a)><cfoutput>saved</cfoutput>");
        write(dir, "load.cfm", "<cfset a = entityLoad('Author', {name='Mary Shelley'}, true)>"
                + "<cfoutput>#arrayLen(a.getBooks())#:#a.getBooks()[1].getAuthor().getName()#</cfoutput>");
        assertTrue(get("/ormtestrel/save.cfm").contains("saved"));
        // There are two books, and the first one's author leads back to the same name, with its
        // space stripped by get().
        assertEquals("2:MaryShelley", get("/ormtestrel/load.cfm"));
    }

    @Test
    void indexedEntitiesAreFoundByAWordOfAField() throws Exception {
        File dir = app("ormtestsearch", ", searchenabled = true");
        write(dir, "Note.cfc", "<cfcomponent persistent='true' table='ormtest_note' indexable='true'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='text' indexable='true' indexstore='yes'>"
                + "</cfcomponent>");
        write(dir, "index.cfm", "<cfset entitySave(entityNew('Note', {text='the quick brown fox'}))>"
                + "<cfset entitySave(entityNew('Note', {text='a lazy dog'}))><cfset ormFlush()><cfset ormIndex()>"
                + "<cfset r = ormSearch('fox', 'Note', ['text'])><cfoutput>#r.MaxTotalCount#:#r.DATA[1].entity.getText()#</cfoutput>"
                + "<cfset r = ormSearch('text:fox OR text:dog', 'Note', [], {maxresults = 1})><cfoutput>:#r.MaxTotalCount#-#arrayLen(r.DATA)#</cfoutput>");
        // The first search hits only the fox note. The second matches both notes, so MaxTotalCount
        // is 2, while maxresults = 1 keeps DATA to one entry.
        assertEquals("1:thequickbrownfox:2-1", get("/ormtestsearch/index.cfm"));
    }

    @Test
    void aReaderReplacedAfterACommitIsClosed() throws Exception {
        File dir = app("ormtestreader", ", searchenabled = true");
        write(dir, "Leaf.cfc", "<cfcomponent persistent='true' table='ormtest_leaf' indexable='true'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='text' indexable='true'></cfcomponent>");
        write(dir, "index.cfm", "<cfset entitySave(entityNew('Leaf', {text='one'}))><cfset ormFlush()><cfset ormIndex()>"
                + "<cfset first = createObject('java', 'coldfusion.orm.search.ORMSearchManager').getCurrentSearchFactory().getEntityWorkSpace('Leaf').getIndexReader()>"
                + "<cfset two = entityNew('Leaf', {text='two'})><cfset entitySave(two)><cfset ormFlush()><cfset ormIndex(two)>"
                + "<cfoutput>#ormSearch('two', 'Leaf', ['text']).MaxTotalCount#:#first.getRefCount()#</cfoutput>");
        // The new entity is found after ormIndex(two), and the reader captured after the first
        // index has a reference count of 0.
        assertEquals("1:0", get("/ormtestreader/index.cfm"));
    }

    @Test
    void booleanLiteralsReachSettingsAndSpreadsheets() throws Exception {
        // autoindex is on and the page never calls ormIndex, so the memo is found only if the
        // flush indexed it.
        File dir = app("ormtestauto", ", searchenabled = true, search = {autoindex = true, indexdir = 'index'}");
        write(dir, "Memo.cfc", "<cfcomponent persistent='true' table='ormtest_memo' indexable='true'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='text' indexable='true'></cfcomponent>");
        // The second spreadsheetWrite goes to the same path with the overwrite flag true, and the
        // file must still exist afterwards.
        write(dir, "index.cfm", "<cfset entitySave(entityNew('Memo', {text='a red fox'}))><cfset ormFlush()>"
                + "<cfset p = expandPath('book.xlsx')><cfset spreadsheetWrite(spreadsheetNew(true), p, true)><cfset spreadsheetWrite(spreadsheetNew(true), p, true)>"
                + "<cfoutput>#ormSearch('fox', 'Memo', ['text']).MaxTotalCount#:#fileExists(p)#</cfoutput>");
        assertEquals("1:true", get("/ormtestauto/index.cfm"));
    }

    @Test
    void valuesThatPreInsertAndPreUpdateSetAreWrittenWithTheirChange() throws Exception {
        File dir = app("ormtestevents", ", eventhandling = true");
        write(dir, "Stamp.cfc", "<cfcomponent persistent='true' table='ormtest_stamp'>"
                + "<cfproperty name='id' fieldtype='id' generator='increment'><cfproperty name='name'><cfproperty name='created'>"
                + "<cfproperty name='edits' ormtype='integer'><cffunction name='preInsert'><cfset variables.created = 'new'></cffunction>"
                + "<cffunction name='preUpdate'><cfif not structKeyExists(variables, 'edits')><cfset variables.edits = 0></cfif>"
                + "<cfset variables.edits = variables.edits + 1></cffunction></cfcomponent>");
        // preInsert sets created before the insert, so the first query reads "new". Renaming and
        // flushing runs preUpdate, which starts edits at 0 and adds 1, so both the table and the
        // entity show 1.
        write(dir, "index.cfm", "<cfset s = entityNew('Stamp', {name='one'})><cfset entitySave(s)><cfset ormFlush()>"
                + "<cfquery datasource='ormexample' name='q'>select created from ormtest_stamp</cfquery><cfoutput>#q.created#</cfoutput>"
                + "<cfset s.setName('two')><cfset ormFlush()>"
                + "<cfquery datasource='ormexample' name='q'>select edits from ormtest_stamp</cfquery><cfoutput>:#q.edits#,#s.getEdits()#</cfoutput>");
        assertEquals("new:1,1", get("/ormtestevents/index.cfm"));
    }

    @Test
    void aPageWithoutORMGetsORMNotEnabled() throws Exception {
        // The page sits at the webapp root, outside the ORM application directories these tests
        // write.
        write(webapp, "ormtestnone.cfm", "<cfset entityLoad('Person')>");
        // The error message arrives with its spaces stripped by get().
        assertTrue(get("/ormtestnone.cfm").contains("ORMisnotenabledforthecurrentapplication."));
    }
}
