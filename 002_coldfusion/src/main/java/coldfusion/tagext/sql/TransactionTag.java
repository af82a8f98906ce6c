/*
 * One ThreadLocal marks the outermost BEGIN tag running on the thread. QueryUtils.run asks for it
 * through getCurrent and gets a per-data-source connection with auto-commit off, so every query in
 * the body shares the same uncommitted work. doEndTag commits, doCatch rolls back and rethrows,
 * and doFinally closes all connections and clears the thread's marker. Tags with other actions,
 * and script calls through callScriptMethod, only call perform on the transaction found by
 * enclosing or getCurrent.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * cftransaction. action begin (the default) runs its body in a transaction: the queries of the
 * body share one connection per data source, committed when the body ends and rolled back when
 * it throws. Inside it, action commit, rollback (to a savepoint when named) and setsavepoint act
 * on the enclosing transaction, as do TransactionCommit, TransactionRollback and
 * TransactionSetSavepoint. A cftransaction inside another joins it.
 */
public class TransactionTag extends GenericTag implements TryCatchFinally {
    private static final long serialVersionUID = 1L;
    /**
     * Holds only the outermost BEGIN tag; a nested BEGIN turns into JOIN and never replaces it.
     */
    private static final ThreadLocal<TransactionTag> current = new ThreadLocal<TransactionTag>();

    private String action = "BEGIN";
    private String isolation;
    private String savepoint;
    /**
     * Keyed by lower-cased data source name, filled lazily by getConnection and emptied in
     * doFinally.
     */
    private transient Map<String, Connection> connections = new HashMap<String, Connection>();
    /**
     * Savepoints are keyed as name@connection-hash because each connection keeps its own savepoint
     * for one name. Setting savepoint a with two data sources open, for example, stores two
     * entries.
     */
    private transient Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();

    /** The transaction the current thread runs in, or null. */
    public static TransactionTag getCurrent() {
        return current.get();
    }

    /** commit, rollback or setsavepoint from script, on the current transaction. */
    public static void callScriptMethod(String action, String savepoint) {
        TransactionTag tx = getCurrent();
        if (tx == null)
            throw new NotInTransactionException(action);
        tx.perform(action, savepoint);
    }

    public void setAction(String action) {
        // Upper-cased here so the equals checks in doStartTag and perform match; commit becomes
        // COMMIT.
        this.action = action.trim().toUpperCase();
    }

    /** read_uncommitted, read_committed, repeatable_read or serializable. */
    public void setIsolation(String isolation) {
        this.isolation = isolation.trim().toUpperCase();
    }

    public void setSavepoint(String savepoint) {
        this.savepoint = savepoint;
    }

    /** The transaction's connection to a data source, opened (without auto-commit) on first use. */
    public Connection getConnection(String datasource, String username, String password) throws SQLException {
        // MyDSN and mydsn share one connection because the key is lower-cased.
        String key = datasource.toLowerCase();
        Connection c = connections.get(key);
        if (c == null) {
            c = QueryUtils.openConnection(datasource, username, password);
            // The connection is stored before it is configured. If setAutoCommit or an unknown
            // isolation throws, doFinally still closes it.
            connections.put(key, c);
            c.setAutoCommit(false);
            if (isolation != null)
                c.setTransactionIsolation(isolation());
        }
        return c;
    }

    private int isolation() {
        // The setter upper-cases the attribute, so read_committed arrives here as READ_COMMITTED;
        // any other value throws.
        if (isolation.equals("READ_UNCOMMITTED"))
            return Connection.TRANSACTION_READ_UNCOMMITTED;
        if (isolation.equals("READ_COMMITTED"))
            return Connection.TRANSACTION_READ_COMMITTED;
        if (isolation.equals("REPEATABLE_READ"))
            return Connection.TRANSACTION_REPEATABLE_READ;
        if (isolation.equals("SERIALIZABLE"))
            return Connection.TRANSACTION_SERIALIZABLE;
        throw new InvalidTransactionAttributeException("isolation", isolation);
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // A nested BEGIN becomes JOIN. Since doEndTag and doCatch act only on BEGIN, a joined body
        // neither commits nor rolls back, and its exception reaches the outer tag, which rolls
        // back everything.
        if (action.equals("BEGIN") && current.get() != null) {
            action = "JOIN"; // its queries, commit and rollback are the enclosing transaction's
            return EVAL_BODY_INCLUDE;
        }
        if (action.equals("BEGIN")) {
            current.set(this);
            return EVAL_BODY_INCLUDE;
        }
        // Any other action needs an enclosing transaction and runs without its body.
        TransactionTag tx = enclosing();
        if (tx == null)
            throw new NotInTransactionException(action);
        tx.perform(action, savepoint);
        return SKIP_BODY;
    }

    private TransactionTag enclosing() {
        // A JOIN ancestor is passed over because its action is no longer BEGIN. Without any BEGIN
        // ancestor, the thread's transaction is used, which also covers a BEGIN tag outside this
        // parent chain.
        for (Tag t = getParent(); t != null; t = t.getParent())
            if (t instanceof TransactionTag && ((TransactionTag) t).action.equals("BEGIN"))
                return (TransactionTag) t;
        return current.get();
    }

    public int doEndTag() throws JspException {
        if (action.equals("BEGIN"))
            perform("COMMIT", null);
        onTagEnd();
        return EVAL_PAGE;
    }

    public void doCatch(Throwable t) throws Throwable {
        // The rollback happens before the original throwable is rethrown; doFinally then closes
        // the connections.
        if (action.equals("BEGIN"))
            perform("ROLLBACK", null);
        throw t;
    }

    public void doFinally() {
        // A JOIN tag is set back to BEGIN so that this handler's next use starts as a transaction
        // again. Tags with other actions own no connections.
        if (!action.equals("BEGIN")) {
            if (action.equals("JOIN"))
                action = "BEGIN";
            return;
        }
        for (Iterator<Connection> i = connections.values().iterator(); i.hasNext();) {
            try {
                i.next().close();
            } catch (SQLException e) {
                // the connection is gone either way
            }
        }
        connections.clear();
        savepoints.clear();
        // Removing the marker keeps later queries on this thread from reaching the closed
        // connections.
        current.remove();
    }

    private void perform(String what, String name) {
        // Each action applies to every connection opened so far, and with none opened it does
        // nothing.
        what = what.toUpperCase();
        try {
            for (Connection c : connections.values()) {
                if (what.equals("COMMIT"))
                    c.commit();
                else if (what.equals("ROLLBACK")) {
                    // A named rollback needs that savepoint on every connection. A connection
                    // opened after the savepoint was set has none, so the rollback fails.
                    Savepoint sp = name == null ? null : savepoints.get(name.toLowerCase() + "@" + c.hashCode());
                    if (name != null && sp == null)
                        throw new InvalidTransactionAttributeException("savepoint", name);
                    if (sp == null)
                        c.rollback();
                    else
                        c.rollback(sp);
                } else if (what.equals("SETSAVEPOINT")) {
                    if (name == null)
                        throw new InvalidTransactionAttributeException("savepoint", "");
                    savepoints.put(name.toLowerCase() + "@" + c.hashCode(), c.setSavepoint(name));
                } else
                    throw new InvalidTransactionAttributeException("action", what);
            }
        } catch (SQLException e) {
            throw new TransactionFailedException(what, e);
        }
    }

    public void release() {
        action = "BEGIN";
        isolation = null;
        savepoint = null;
        super.release();
    }

    /** commit, rollback or setsavepoint outside of a transaction. */
    public static class NotInTransactionException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String action;

        public NotInTransactionException(String action) {
            this.action = action;
        }
    }

    public static class InvalidTransactionAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String attribute;
        public String value;

        public InvalidTransactionAttributeException(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
        }
    }

    public static class TransactionFailedException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String action;

        public TransactionFailedException(String action, Throwable cause) {
            super(cause);
            this.action = action;
        }
    }
}
