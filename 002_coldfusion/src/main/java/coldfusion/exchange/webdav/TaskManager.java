/*
 * Stores, searches and edits task items in the Tasks folder over WebDAV. Each ExchangeTask field
 * maps to a named property built from one of two property-set prefixes and a hex id. getTasks()
 * builds a WHERE clause for most filter fields, searches, and converts each property map through
 * task(). Percent complete is filtered in Java after conversion, because it is stored as a
 * fraction. props() builds the map for both create and modify and is the inverse of task(), and
 * attachment reads on Exchange 2007 look the task up by href and go through the web-service
 * manager.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.exchange.webservice.Exchange2007Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static coldfusion.exchange.webdav.CFWebDAVResource.DAV;
import static coldfusion.exchange.webdav.CFWebDAVResource.HTTPMAIL;
import static coldfusion.exchange.webdav.CFWebDAVResource.OFFICE;

/**
 * Tasks of a WebDAV connection: task items in the mailbox's Tasks folder, their uid the item's
 * href. The task fields are Outlook's task properties (by MAPI id); the priority is the item's
 * importance.
 */
public class TaskManager {

    /**
     * The prefix of the task property set; a name is the prefix followed by a hex id, as in STATUS
     * below.
     */
    private static final String TASK = "http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/x";
    /**
     * The prefix of the common property set, used for the reminder, billing, mileage and companies
     * fields.
     */
    private static final String COMMON = "http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/x";
    private static final String SUBJECT = HTTPMAIL + "subject", STATUS = TASK + "00008101", PERCENT = TASK + "00008102",
            START = TASK + "00008104", DUE = TASK + "00008105", COMPLETED = TASK + "0000810f", DONE = TASK + "0000811c",
            ACTUAL = TASK + "00008110", TOTAL = TASK + "00008111", REMINDER = COMMON + "00008502",
            BILLING = COMMON + "00008535", MILEAGE = COMMON + "00008534", COMPANIES = COMMON + "00008539",
            PRIORITY = HTTPMAIL + "importance", CATEGORIES = OFFICE + "Keywords", MESSAGE = HTTPMAIL + "textdescription";
    /**
     * Fetched for each search, with task() reading them back by name. The last three entries are
     * only read, and props() never writes them.
     */
    private static final String[] PROPS = { SUBJECT, STATUS, PERCENT, START, DUE, COMPLETED, DONE, ACTUAL, TOTAL, REMINDER,
            BILLING, MILEAGE, COMPANIES, PRIORITY, CATEGORIES, MESSAGE, HTTPMAIL + "hasattachment",
            HTTPMAIL + "datereceived", DAV + "getlastmodified" };

    private final WebDAVConnection con;

    public TaskManager(WebDAVConnection con) {
        this.con = con;
    }

    private CFWebDAVResource resource() {
        return (CFWebDAVResource) con.getWebDAVResournce();
    }

    public ArrayList getTasks(TaskFilterInfo filter) throws Throwable {
        StringBuilder where = new StringBuilder();
        // Text fields become like() conditions against their named properties.
        CFWebDAVResource.like(where, SUBJECT, filter.getSubject());
        CFWebDAVResource.like(where, BILLING, filter.getBillingInfo());
        CFWebDAVResource.like(where, MILEAGE, filter.getMileage());
        CFWebDAVResource.like(where, COMPANIES, filter.getCompanies());
        CFWebDAVResource.like(where, CATEGORIES, filter.getCategories());
        CFWebDAVResource.like(where, MESSAGE, filter.getMessage());
        if (filter.getStatus() != null) {
            // Status text is matched by its integer code from statusStringToInt(). Priority,
            // actual work and total work compare as plain numbers.
            CFWebDAVResource.where(where, STATUS, "=", String.valueOf(ExchangeTask.statusStringToInt(filter.getStatus())));
        }
        if (filter.getPriority() != null) {
            CFWebDAVResource.where(where, PRIORITY, "=", String.valueOf(filter.getPriority()));
        }
        if (filter.getActualWork() != null) {
            CFWebDAVResource.where(where, ACTUAL, "=", String.valueOf(filter.getActualWork()));
        }
        if (filter.getTotalWork() != null) {
            CFWebDAVResource.where(where, TOTAL, "=", String.valueOf(filter.getTotalWork()));
        }
        // Each from/to pair becomes a range() condition on its date property.
        CFWebDAVResource.range(where, START, filter.getFromStartDate(), filter.getToStartDate());
        CFWebDAVResource.range(where, DUE, filter.getFromDueDate(), filter.getToDueDate());
        CFWebDAVResource.range(where, COMPLETED, filter.getFromDateCompleted(), filter.getToDateCompleted());
        CFWebDAVResource.range(where, REMINDER, filter.getFromReminderDate(), filter.getToReminderDate());
        CFWebDAVResource.range(where, DAV + "getlastmodified", filter.getFromLastModifiedDate(), filter.getToLastModifiedDate());
        if (filter.getId() != null) {
            CFWebDAVResource.where(where, DAV + "href", "=", CFWebDAVResource.literal(filter.getId()));
        }
        ArrayList result = new ArrayList();
        // Percent complete cannot go into the WHERE clause as given, because the stored value is a
        // fraction. The search is therefore sent without a row limit, and the limit is applied
        // here instead.
        boolean byPercent = filter.getPercentComplete() != null;
        for (Map<String, String> item : resource().search("Tasks", PROPS, where.toString(),
                byPercent ? Integer.MAX_VALUE : filter.getMaxRows())) {
            // Stops once the result already holds max rows tasks; this check runs only when
            // filtering by percent.
            if (byPercent && result.size() == filter.getMaxRows()) {
                break;
            }
            ExchangeTask task = task(item);
            // A task with no stored percentage never matches a percent filter. Values compare by
            // intValue(), so a stored 0.333, which converts to 33.3, matches a filter of 33.
            if (filter.getPercentComplete() == null || task.getPercentComplete() != null
                    && task.getPercentComplete().intValue() == filter.getPercentComplete().intValue()) {
                result.add(task);
            }
        }
        return result;
    }

    public void createTask(ExchangeTask task) throws Throwable {
        createTask(task, null, null);
    }

    /**
     * The content class and the IPM.Task message class mark the item as a task. Status defaults to
     * "0" and priority to "1" when props() set neither, and the href returned by create() becomes
     * the task's id.
     */
    public void createTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        Map<String, String> props = props(task);
        props.put(DAV + "contentclass", "urn:content-classes:task");
        props.put("http://schemas.microsoft.com/exchange/outlookmessageclass", "IPM.Task");
        if (!props.containsKey(STATUS)) {
            props.put(STATUS, "0");
        }
        if (!props.containsKey(PRIORITY)) {
            props.put(PRIORITY, "1");
        }
        task.setId(resource().create("Tasks", props, attachedFileNames, attachedFileContents));
    }

    public void modifyTask(ExchangeTask task) throws Throwable {
        modifyTask(task, null, null);
    }

    /**
     * The id may list several uids. Each trimmed uid is patched with the same properties and then
     * given the attachments, in that order, and item() is applied only to the PROPPATCH address.
     */
    public void modifyTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        CFWebDAVResource r = resource();
        for (String uid : Utils.splitString(task.getId())) {
            r.proppatch(r.item(uid.trim()), props(task));
            r.addAttachments(uid.trim(), attachedFileNames, attachedFileContents);
        }
    }

    public void deleteTasks(String[] uids) throws Throwable {
        CFWebDAVResource r = resource();
        for (String uid : uids) {
            // Deletes the items one at a time; an exception stops the loop, with the earlier items
            // already removed.
            r.delete(r.item(uid.trim()));
        }
    }

    public void addAttachments(String href, String[] fileNames, Object[] inStreams) throws Throwable {
        resource().addAttachments(href, fileNames, inStreams);
    }

    /** Over Exchange 2007 the attachments are read through its web services. */
    public ArrayList getAttachments(String uid, boolean getContent) throws Throwable {
        // Finds the task by its item URL through getTasks() and hands it to Exchange2007Manager
        // with the kind "tasks". A uid that matches nothing raises WebDAVExceptions.
        if (con.getLoginInfo().getExchangeVersion() == 2007) {
            TaskFilterInfo filter = new TaskFilterInfo();
            filter.setId(resource().item(uid));
            ArrayList found = getTasks(filter);
            if (found.isEmpty()) {
                throw new WebDAVExceptions(4, "uid");
            }
            return new Exchange2007Manager(con).getAttachments((ExchangeTask) found.get(0), "tasks", null, getContent);
        }
        return resource().getAttachments(uid, getContent);
    }

    public void deleteAttachments(String uid, String[] fileNames) throws Throwable {
        resource().deleteAttachments(uid, fileNames);
    }

    /** The properties the task sets; the percentage is kept as a fraction, as Outlook does. */
    private static Map<String, String> props(ExchangeTask task) {
        // The insertion order is kept, and createTask() checks this map for the status and
        // priority keys before adding its defaults.
        Map<String, String> props = new LinkedHashMap<String, String>();
        CFWebDAVResource.put(props, SUBJECT, task.getSubject());
        if (task.getStatus() != null) {
            // Status is written as its integer code, not as the text the task holds.
            props.put(STATUS, String.valueOf(ExchangeTask.statusStringToInt(task.getStatus())));
        }
        if (task.getPercentComplete() != null) {
            // The percentage is divided by 100, so 50 becomes "0.5".
            props.put(PERCENT, String.valueOf(task.getPercentComplete().floatValue() / 100));
        }
        // Every remaining field goes through put() under its named property.
        CFWebDAVResource.put(props, START, task.getStartDate());
        CFWebDAVResource.put(props, DUE, task.getDueDate());
        CFWebDAVResource.put(props, COMPLETED, task.getDateCompleted());
        CFWebDAVResource.put(props, DONE, task.getTaskComplete());
        CFWebDAVResource.put(props, ACTUAL, task.getActualWork());
        CFWebDAVResource.put(props, TOTAL, task.getTotalWork());
        CFWebDAVResource.put(props, REMINDER, task.getReminderDate());
        CFWebDAVResource.put(props, BILLING, task.getBillingInfo());
        CFWebDAVResource.put(props, MILEAGE, task.getMileage());
        CFWebDAVResource.put(props, COMPANIES, task.getCompanies());
        CFWebDAVResource.put(props, PRIORITY, task.getPriority());
        CFWebDAVResource.put(props, CATEGORIES, task.getCategories());
        CFWebDAVResource.put(props, MESSAGE, task.getMessage());
        return props;
    }

    /** A task of the properties a search returned, as the web service connection fills one. */
    private static ExchangeTask task(Map<String, String> item) {
        ExchangeTask task = new ExchangeTask();
        task.setId(item.get(DAV + "href"));
        task.setSubject(item.get(SUBJECT));
        String status = item.get(STATUS);
        // A missing status stays null, and a code that statusIntToString() does not know becomes
        // "Invalid".
        task.setStatus(status == null ? null : ExchangeTask.statusIntToString(status) != null ? ExchangeTask.statusIntToString(status) : "Invalid");
        String percent = item.get(PERCENT);
        // The stored fraction is scaled back to percent, so "0.25" gives 25.0. A blank or missing
        // value leaves the percentage unset.
        if (percent != null && percent.trim().length() > 0) {
            task.setPercentComplete(Float.valueOf(Float.parseFloat(percent.trim()) * 100));
        }
        task.setStartDate(CFWebDAVResource.date(item, START));
        task.setDueDate(CFWebDAVResource.date(item, DUE));
        task.setDateCompleted(CFWebDAVResource.date(item, COMPLETED));
        task.setReminderDate(CFWebDAVResource.date(item, REMINDER));
        task.setTaskComplete(Boolean.valueOf(CFWebDAVResource.bool(item, DONE)));
        // Work values are trimmed and parsed as integers; a non-numeric value throws
        // NumberFormatException.
        if (item.get(ACTUAL) != null) {
            task.setActualWork(Integer.valueOf(item.get(ACTUAL).trim()));
        }
        if (item.get(TOTAL) != null) {
            task.setTotalWork(Integer.valueOf(item.get(TOTAL).trim()));
        }
        task.setBillingInfo(item.get(BILLING));
        task.setMileage(item.get(MILEAGE));
        // Companies become an empty string when absent, and a missing priority reads as 1, the
        // same default createTask() writes.
        task.setCompanies(item.get(COMPANIES) != null ? item.get(COMPANIES) : "");
        task.setPriority(Integer.valueOf(item.get(PRIORITY) != null ? item.get(PRIORITY).trim() : "1"));
        task.setCategories(item.get(CATEGORIES));
        task.setMessage(item.get(MESSAGE));
        // Only textdescription is fetched, so it fills both the message and the HTML message.
        task.setHtmlMessage(item.get(MESSAGE));
        // The attachment flag and the two dates are parsed through the bool() and date() helpers.
        task.setHasAttachment(CFWebDAVResource.bool(item, HTTPMAIL + "hasattachment"));
        task.setTimeReceived(CFWebDAVResource.date(item, HTTPMAIL + "datereceived"));
        task.setLastModified(CFWebDAVResource.date(item, DAV + "getlastmodified"));
        return task;
    }
}
