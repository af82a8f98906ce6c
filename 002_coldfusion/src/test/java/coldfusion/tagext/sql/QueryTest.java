/*
 * Exercises QueryUtils and TransactionTag against an in-memory H2 database registered as the data
 * source testdb. Each test first calls datasource(). That method writes a WDDX data-source config,
 * loads it with Executive and installs it in ServiceFactory, so the name given by ds() resolves.
 * DB_CLOSE_DELAY=-1 keeps the named database alive for the whole JVM, so the tests create
 * different tables and can run in either order.
 */
package coldfusion.tagext.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Query;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Executive;
import coldfusion.tagext.TagPages;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QueryExecute and cfquery against a data source of the server, and cftransaction around them. */
class QueryTest {
    @TempDir
    Path dir;

    private Struct ds() {
        Struct options = new Struct();
        options.put("datasource", "testdb");
        return options;
    }

    private void datasource() throws Exception {
        Path file = dir.resolve("neo-datasource.xml");
        Files.writeString(file, "<wddxPacket version='1.0'><header/><data><struct type='coldfusion.server.ConfigMap'>"
                + "<var name='testdb'><struct type='coldfusion.server.ConfigMap'>"
                + "<var name='url'><string>jdbc:h2:mem:querytest;DB_CLOSE_DELAY=-1</string></var>"
                + "<var name='class'><string>org.h2.Driver</string></var>"
                + "<var name='username'><string>sa</string></var><var name='password'><string></string></var>"
                + "</struct></var></struct></data></wddxPacket>");
        // Drivers come from the shipped neo-drivers.xml in the source tree, and the temp folder is
        // passed as the third argument.
        Executive service = new Executive(new File("src/main/webapp/WEB-INF/cfroot/lib/neo-drivers.xml"),
                file.toFile(), dir.toString());
        service.load();
        ServiceFactory.setDataSourceService(service);
    }

    @Test
    void queriesWithParameters() throws Exception {
        datasource();
        QueryUtils.executeQuery("create table people(id int, name varchar(20))", null, ds());
        QueryUtils.executeQuery("insert into people values (?, ?), (?, ?)", Arrays.asList(1, "ann", 2, "bob"), ds());
        Struct named = new Struct();
        Struct ids = new Struct();
        ids.put("value", "1, 2");
        ids.put("list", Boolean.TRUE);
        ids.put("cfsqltype", "cf_sql_integer");
        named.put("ids", ids);
        // The value holds the text ':ids', and the SQL also has ':ids' inside quotes; neither may
        // be taken as the named parameter.
        named.put("skip", "it's ':ids'");
        Query q = (Query) QueryUtils.executeQuery(
                "select name from people where id in (:ids) and name <> :skip and ':ids' = ':ids' order by id", named, ds());
        assertEquals(2, q.getRowCount());
        assertEquals("bob", q.getField(2, 1));
        // The list expands to one parameter per element, recorded as strings, followed by skip:
        // three parameters in all, which shows the quoted ':ids' was left alone.
        assertEquals(Arrays.asList("1", "2", "it's ':ids'"), new ArrayList<>((Array) q.getMetadata().get("SQLPARAMETERS")));
        // One placeholder with an empty argument list must raise the mismatch error.
        assertThrows(QueryUtils.ParameterMismatchException.class,
                () -> QueryUtils.executeQuery("select * from people where id = ?", Arrays.asList(), ds()));
        assertThrows(QueryUtils.DatabaseException.class, () -> QueryUtils.executeQuery("select nothing", null, ds()));
    }

    @Test
    void transactions() throws Exception {
        datasource();
        QueryUtils.executeQuery("create table log(msg varchar(20))", null, ds());
        NeoPageContext pc = TagPages.page(null);

        TransactionTag failing = new TransactionTag();
        failing.setPageContext(pc);
        failing.doStartTag();
        QueryUtils.executeQuery("insert into log values ('lost')", null, ds());
        // doCatch rethrows the page's exception, and the insert made inside this transaction must
        // not survive.
        assertThrows(IllegalStateException.class, () -> failing.doCatch(new IllegalStateException()));
        failing.doFinally();

        TransactionTag ok = new TransactionTag();
        ok.setPageContext(pc);
        ok.doStartTag();
        QueryUtils.executeQuery("insert into log values ('kept')", null, ds());
        // callScriptMethod is static, so it reaches the transaction opened by ok.doStartTag
        // without a tag reference.
        TransactionTag.callScriptMethod("setsavepoint", "sp");
        QueryUtils.executeQuery("insert into log values ('undone')", null, ds());
        TransactionTag.callScriptMethod("rollback", "sp");
        ok.doEndTag();
        ok.doFinally();

        Query q = (Query) QueryUtils.executeQuery("select msg from log", null, ds());
        // Only kept survives: lost fell with the failed transaction, undone fell with the rollback
        // to sp, and doEndTag committed the rest.
        assertEquals(1, q.getRowCount());
        assertEquals("kept", q.getField(1, 1));
        // Once both tags have finished, commit has no transaction to act on.
        assertThrows(TransactionTag.NotInTransactionException.class,
                () -> TransactionTag.callScriptMethod("commit", null));
    }
}
