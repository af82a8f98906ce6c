/*
 * Records debugging events from the runtime as maps and collects them in a vector that getData
 * returns. Each recording method first asks the DebuggingService whether its kind of event, or
 * debugging as a whole, is switched on. It then fills a Struct with the shared keys and hands it
 * to addEvent, which stamps the source and time and appends it. Template and line are taken from
 * an ExceptionInformation built on the given throwable, or on a new Exception that marks the
 * current call. Every recording method catches any Throwable, so a failure while recording drops
 * that event and never reaches the caller.
 */
package coldfusion.debug;

import coldfusion.runtime.ExceptionInformation;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Table;
import coldfusion.tagext.net.HttpTag;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AMFDebugger implements Debugger
{
	private DebuggingService ds;
	/**
	 * Event maps kept in the order they were recorded. getData returns this same vector, so
	 * holders of it also see events added later.
	 */
	private Vector events;

	public AMFDebugger()
	{
		// The service is looked up once here; its check and isEnabled answers are read again on
		// every call.
		this.ds = ServiceFactory.getDebuggingService();
		this.events = new Vector();
	}

	@Override
	public void cfoql(String sql, String datasource, List recs, Throwable t, long in, long out)
	{
		try {
			if (this.ds.check(DebuggingService.OBJECT_QUERY_EVENT)) {
				// The location comes from t's stack through ExceptionInformation and is stored
				// both as Template/Line and as the StackTrace object.
				ExceptionInformation st = new ExceptionInformation(t);
				Map deb = new Struct();
				deb.put("EventType", "ObjectQuery");
				deb.put("Name", datasource);
				deb.put("StartTime", new Long(in));
				deb.put("EndTime", new Long(out));
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("Result", recs);
				deb.put("Datasource", datasource == null ? "" : datasource);
				// If recs is null, size() throws, and the catch below drops the whole event
				// without a trace.
				deb.put("RowCount", new Integer(recs.size()));
				// Object queries are always reported as not cached.
				deb.put("CachedQuery", new Boolean(false));
				deb.put("Body", sql);
				deb.put("StackTrace", st);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		} catch (Throwable e) {}
	}

	@Override
	public void exception(Throwable t) {
		try {
			if (this.ds.check(DebuggingService.EXCEPTION_EVENT)) {
				ExceptionInformation st = new ExceptionInformation(t);

				Map deb = new Struct();
				deb.put("EventType", "Exception");
				// A NeoException is named by its CFML type, and anything else by its Java class,
				// e.g. a NullPointerException gives "java.lang.NullPointerException".
				deb.put("Name", t instanceof NeoException ? ((NeoException)t).getType() : t.getClass().getName());
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				// Here StackTrace holds the throwable itself, while most other events store the
				// ExceptionInformation.
				deb.put("StackTrace", t);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void executionTime(long in, long out) {
		try {
			if (this.ds.check(DebuggingService.EXECUTION_TIME_EVENT)) {
				// No throwable is passed in, so a new Exception captures the stack at this point
				// to find the calling template and line.
				ExceptionInformation st = new ExceptionInformation(new Exception());

				Map deb = new Struct();
				deb.put("EventType", "ExecutionTime");
				deb.put("Name", "Execution Time");
				deb.put("StartTime", new Long(in));
				deb.put("EndTime", new Long(out));
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("StackTrace", st);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void http(String url, HttpTag.HttpTagResponse res, Throwable t, long in, long out) {
		try {
			if (this.ds.check(DebuggingService.HTTP_EVENT)) {
				ExceptionInformation st = new ExceptionInformation(t);

				Map deb = new Struct();
				deb.put("EventType", "Http");
				deb.put("Name", "");
				deb.put("StartTime", new Long(in));
				deb.put("EndTime", new Long(out));
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("URL", url == null ? "" : url);
				deb.put("Result", res);
				deb.put("StackTrace", st);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void ormSql(String sql, Throwable t) {
		try {
			// ORM SQL, plain SQL and unexpected errors are gated only on isEnabled, not on a
			// per-event check, so they are recorded whenever debugging is on.
			if (this.ds.isEnabled()) {
				ExceptionInformation st = new ExceptionInformation(t);

				Map deb = new Struct();
				deb.put("EventType", "ORMSqlQuery");
				deb.put("Name", "");
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("Datasource", "");
				// No row count is known here, so RowCount is an empty string, unlike the Integer
				// that sql stores.
				deb.put("RowCount", "");
				deb.put("CachedQuery", new Boolean(false));

				deb.put("Body", sql);
				deb.put("StackTrace", st);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}
	
	@Override
	public void sql(String sql, String name, Object datasource, Throwable t, long in, long out) {
		// The short form records an empty 0x0 Table, zero rows, no caching and an empty parameter
		// vector.
		sql(sql, name, datasource, new Table(0, 0), t, 0, in, out, false, new Vector());
	}

	@Override
	public void sql(String sql, String name, Object datasource, Table rs, Throwable t, int rows, long in, long out, boolean cache, Vector params) {
		try {
			if (this.ds.isEnabled()) {
				ExceptionInformation st = new ExceptionInformation(t);

				Map deb = new Struct();
				deb.put("EventType", "SqlQuery");
				deb.put("Name", name);
				deb.put("StartTime", new Long(in));
				deb.put("EndTime", new Long(out));
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				// Any datasource object is stored as its toString(); null becomes "".
				deb.put("Datasource", datasource == null ? "" : datasource.toString());
				deb.put("RowCount", new Integer(rows));
				deb.put("CachedQuery", new Boolean(cache));

				deb.put("Body", sql);
				deb.put("StackTrace", st);
				deb.put("Attributes", params);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void storedproc(String fqn, Object dsn, Vector result, Vector parameters, Throwable t, long in, long out) {
		try {
			if (this.ds.check(DebuggingService.STORED_PROC_EVENT)) {
				ExceptionInformation st = new ExceptionInformation(t);

				Map deb = new Struct();
				deb.put("EventType", "StoredProcedure");
				deb.put("Name", fqn);
				deb.put("StartTime", new Long(in));
				deb.put("EndTime", new Long(out));
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("Result", result);
				deb.put("Datasource", dsn == null ? "" : dsn.toString());
				deb.put("Attributes", parameters);
				deb.put("StackTrace", st);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void template(String page, long in, long out) {
		// A new Exception is created here, so the Parent and Line of the template event point at
		// this caller.
		template(page, new Exception(), in, out);
	}

	@Override
	public void template(String page, Throwable t, long in, long out) {
		// Both slash styles are tested on the lowercased path, so "C:\App\WEB-INF\Debug\x.cfm"
		// becomes "...\web-inf\debug\..." and is skipped like its Unix form.
		try {
			// internal tag, exception and debug templates are not reported
			if ((this.ds.check(DebuggingService.TEMPLATE_EVENT)) && 
					(page.toLowerCase().indexOf("/web-inf/cftags/") == -1) && 
					(page.toLowerCase().indexOf("/web-inf/exception/") == -1) && 
					(page.toLowerCase().indexOf("/web-inf/debug/") == -1) && 
					(page.toLowerCase().indexOf("\\web-inf\\cftags\\") == -1) && 
					(page.toLowerCase().indexOf("\\web-inf\\exception\\") == -1) && 
					(page.toLowerCase().indexOf("\\web-inf\\debug\\") == -1)) {
				// In template events, Template holds the page that ran and Parent holds the
				// location taken from t.
				ExceptionInformation st = new ExceptionInformation(t);

				Map deb = new Struct();
				deb.put("EventType", "Template");
				deb.put("Name", "");
				deb.put("StartTime", new Long(in));
				deb.put("EndTime", new Long(out));
				deb.put("Template", page);
				deb.put("Parent", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("StackTrace", st);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void trace(String priority, String category, String var, String text) {
		// The short form stamps the event with the current time and a duration of 0.
		trace(priority, category, var, text, new OleDateTime(System.currentTimeMillis()), 0L);
	}

	@Override
	public void trace(String priority, String category, String var, String text, Date timestamp, long duration)
	{
		try
		{
			if (this.ds.check(DebuggingService.TRACE_EVENT)) {
				ExceptionInformation st = new ExceptionInformation(new Exception());

				Map deb = new Struct();
				deb.put("EventType", "Trace");
				deb.put("Name", "");
				// StartTime is fixed at 0 and EndTime carries the duration, so EndTime minus
				// StartTime equals it; a duration of 15 gives 0 and 15.
				deb.put("StartTime", new Long(0L));
				deb.put("EndTime", new Long(duration));
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("Result", var);
				deb.put("Message", text == null ? "" : text);
				deb.put("Category", category);
				deb.put("Priority", priority);
				deb.put("StackTrace", st);
				// The caller's timestamp, not the current time, becomes the event's Date and Time.
				addEvent(deb, timestamp);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void unexpected(Throwable t) {
		try {
			if (this.ds.isEnabled()) {
				ExceptionInformation st = new ExceptionInformation(t);

				Map deb = new Struct();
				deb.put("EventType", "Unexpected");
				deb.put("Name", t instanceof NeoException ? ((NeoException)t).getType() : t.getClass().getName());
				deb.put("Template", st.getTemplate());
				deb.put("Line", new Integer(st.getLine()));
				deb.put("StackTrace", t);
				addEvent(deb, new OleDateTime(System.currentTimeMillis()));
			} 
		}
		catch (Throwable e) {
		}
	}

	@Override
	public void userDefined(Map data) {
		try {
			// No service check is made, so user-defined events are stored even when debugging is
			// off. Each value is whatever data.get returns for the lowercase key.
			Map deb = new Struct();
			deb.put("EventType", data.get("type"));
			deb.put("Name", data.get("name"));
			deb.put("StartTime", data.get("starttime"));
			deb.put("EndTime", data.get("endtime"));
			deb.put("Template", data.get("template"));
			deb.put("Parent", data.get("parent"));
			deb.put("Line", data.get("line"));
			deb.put("URL", data.get("url"));
			deb.put("Result", data.get("result"));
			deb.put("DataSource", data.get("datasource"));
			deb.put("RowCount", data.get("rowcount"));
			deb.put("CachedQuery", data.get("cachedquery"));
			deb.put("Message", data.get("message"));
			deb.put("Body", data.get("body"));
			deb.put("Category", data.get("category"));
			deb.put("Priority", data.get("priority"));
			deb.put("Attributes", data.get("attributes"));
			deb.put("StackTrace", data.get("stacktrace"));
			// A timestamp that is not a Date makes the cast throw, and the event is dropped.
			addEvent(deb, data.get("timestamp") == null ? new OleDateTime(System.currentTimeMillis()) : (Date)data.get("timestamp"));
		}
		catch (Throwable e) {
		}
	}

	/**
	 * addEvent writes Source, Date and Time, the epoch milliseconds of d, after the caller's keys,
	 * so it overwrites any same-named entries, e.g. a userDefined map cannot set its own Source.
	 */
	private void addEvent(Map event, Date d)
	{
		event.put("Source", "ColdFusion");

		event.put("Date", d);
		event.put("Time", new Long(d.getTime()));
		this.events.add(event);
	}

	@Override
	public Object getData() {
		// Returns the live vector itself, not a snapshot.
		return this.events;
	}
}
