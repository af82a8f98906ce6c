/*
 * Runs a task action when the tag ends. Child cfexchangefilter tags call addFilter first, filling
 * filterInfo field by field. doEndTag then checks the action's required attribute, builds an
 * ExchangeTask from the task struct for create, and uses the named connection or a temporary one.
 * It then puts the result into the page context. Priority is the one field converted between a
 * name and a number, both in filters and in the task struct; every other field passes through
 * setField unchanged.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.runtime.Cast;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * The cfexchangetask tag: action create makes a task of the task struct (its id goes to result),
 * get puts the tasks that match the cfexchangefilter filters in the query named by name, delete
 * removes the tasks of uid (a comma-separated list). The task keys and filter names are the
 * task's fields (Subject, Status, Priority as low, normal or high, PercentComplete, StartDate,
 * DueDate, Categories, Companies, Message...; filters also MaxRows). It also names task
 * priorities as the tags take and show them.
 */
public class ExchangeTaskTag extends ExchangeTag implements ExchangeFilterable, TaskConstants {
    private static final long serialVersionUID = 1L;

    private Map task;
    private String uid;
    /**
     * Filled by addFilter before doEndTag reads it, and replaced in release so filters never carry
     * into the next use of the tag.
     */
    private TaskFilterInfo filterInfo = new TaskFilterInfo();

    /** Priority 0, 1 and 2 are "Low", "Normal" and "High"; any other number is "Normal". */
    public static String intPriorityToString(int priority) {
        // For example, 2 gives "High", while 5 or -1 falls to "Normal".
        switch (priority) {
        case 0:
            return "Low";
        case 2:
            return "High";
        default:
            return "Normal";
        }
    }

    /** The number of a priority name: "Low" 0, "High" 2, any other 1. */
    private static Integer priority(Object value) {
        String name = Cast._String(value);
        // Matching ignores case, so "low" gives 0 and "HIGH" gives 2. "normal", an empty string or
        // any other text gives 1.
        return Integer.valueOf(name.equalsIgnoreCase("Low") ? 0 : name.equalsIgnoreCase("High") ? 2 : 1);
    }

    public void setTask(Map task) {
        this.task = task;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void addFilter(String attribName, HashMap attributes) {
        Object value = attributes.get("value");
        // Only the value attribute is read here. From and to are not used by this tag.
        setField(filterInfo, attribName, attribName.equalsIgnoreCase("Priority") ? priority(value) : value, "cfexchangetask");
    }

    public int doEndTag() throws JspException {
        // The superclass end tag runs first, before any action is decided.
        super.doEndTag();
        boolean create = "create".equalsIgnoreCase(action);
        boolean get = "get".equalsIgnoreCase(action);
        boolean delete = "delete".equalsIgnoreCase(action);
        // An action other than create, get or delete returns without error and without touching
        // the server.
        if (!create && !get && !delete) {
            return EVAL_PAGE;
        }
        // Required attributes are checked before any connection is opened, so a missing one costs
        // no server round trip.
        if (create && task == null) {
            throw new RequiredAttributesException(getTagPublicName(), "task");
        }
        if (get && getName() == null) {
            throw new RequiredAttributesException(getTagPublicName(), "name");
        }
        if (delete && uid == null) {
            throw new RequiredAttributesException(getTagPublicName(), "uid");
        }
        // The task object is always made but is only filled, and only sent, for create.
        ExchangeTask t = new ExchangeTask();
        if (create) {
            for (Iterator it = task.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                String key = (String) e.getKey();
                setField(t, key, key.equalsIgnoreCase("Priority") ? priority(e.getValue()) : e.getValue(), "cfexchangetask");
            }
        }
        ExchangeConnection con = getConnection(false);
        // A missing named connection means one is opened just for this action and closed in
        // finally. A named connection is left open.
        boolean tempConnection = con == null;
        if (tempConnection) {
            con = createConnection();
        }
        try {
            if (create) {
                con.createTask(t);
                if (getResult() != null) {
                    // The new task's id is stored only when a result variable was given.
                    pageContext.setAttribute(getResult(), t.getId());
                }
            } else if (get) {
                TaskQuery q = new TaskQuery();
                q.populate(con.getTasks(filterInfo));
                pageContext.setAttribute(getName(), q);
            } else {
                // The uid list is split on commas without trimming, so "a, b" yields "a" and " b".
                con.deleteTasks(uid.split(","));
            }
        } catch (Throwable e) {
            processException(e);
        } finally {
            if (tempConnection) {
                con.closeConnection();
            }
        }
        return EVAL_PAGE;
    }

    public void release() {
        task = null;
        uid = null;
        filterInfo = new TaskFilterInfo();
        super.release();
    }
}
