/*
 * A Writer that sends each chunk of text it receives to the ColdFusion debugger as an ORM SQL
 * entry. It does so only when the current application's ORM settings enable SQL logging and the
 * debugger is collecting database events. Both write overloads turn their slice into a String and
 * pass it to writeLogToDebugger. Nothing is buffered, so flush and close have no work to do.
 */
package coldfusion.orm.log;

import coldfusion.filter.FusionContext;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.io.Writer;

public class ORMLogWriter extends Writer {
    public void write(char[] cbuf, int off, int len) throws IOException {
        // This check follows the Writer contract. For example, off=2 and len=5 on a 6-char array
        // gives 7 > 6, so it throws. The off+len < 0 test catches int overflow when both values
        // are large.
        if (off < 0 || off > cbuf.length || len < 0 || off + len > cbuf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len==0) {
            // A zero-length write returns before any lookup, so no empty entry reaches the
            // debugger.
            return;
        }
        String data =  new String(cbuf, off, len);
        writeLogToDebugger(data);
    }

    public void write(String str, int off, int len) throws IOException {
        synchronized (lock) {
            // The end index is off+len. A range outside the string makes substring throw before
            // anything is logged.
            String data = str.substring(off, off + len);
            writeLogToDebugger(data);
        }
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }

    private void writeLogToDebugger(String str){
        boolean sqlLogEnabled = false;
        // The setting is looked up again on every write, for the application of the request bound
        // to the current thread.
        String appName = FusionContext.getCurrent().getApplicationName();
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        HibernateConfiguration config = configMgr.getConfiguration(appName);
        // If the application has no ORM configuration, the flag stays false and the text is
        // dropped.
        if(config!=null){
            sqlLogEnabled = config.getORMSettings().isSqlLogEnabled();
        }
        if(sqlLogEnabled) {
            DebuggingService debuggingService = ServiceFactory.getDebuggingService();
            // The new Exception is created here, so it carries the call stack at the moment of the
            // write.
            if (debuggingService.getDebugger() != null && debuggingService.check(DebuggingService.DATABASE_EVENT))
                debuggingService.getDebugger().ormSql(str, new Exception());
        }
    }
}
