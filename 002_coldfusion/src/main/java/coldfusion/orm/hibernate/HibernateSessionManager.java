/*
 * Keeps, for each thread, a map from datasource name to the Hibernate session that thread opened,
 * held in a ThreadLocal on one shared instance. getSession opens or reopens a session from the
 * current ORM configuration's session factory for that datasource. flush wraps a flush in its own
 * transaction when none is active, and closeSession or closeAllSessions remove entries and close
 * their sessions. A null datasource always falls back to the configuration's default one, and
 * every call that needs the configuration throws ORMNotEnabledException when none is current.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.ORMProvider;
import coldfusion.orm.ORMUtils;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The ORM sessions of the running request, one per datasource, opened on first use from the
 * application's session factory and closed when the request ends.
 */
public class HibernateSessionManager {

    private static final HibernateSessionManager instance = new HibernateSessionManager();
    /**
     * Each thread sees only its own map; getSession creates it on first use and closeAllSessions
     * drops it, so one thread's calls never touch another thread's sessions.
     */
    private final ThreadLocal<Map<String, Session>> sessions = new ThreadLocal<Map<String, Session>>();

    public static HibernateSessionManager getInstance() {
        return instance;
    }

    /**
     * Shared by all lookups: it throws ORMNotEnabledException instead of returning null, so
     * callers never handle a missing configuration themselves.
     */
    private static HibernateConfiguration configuration() {
        HibernateConfiguration config = (HibernateConfiguration) ORMProvider.getDefault().getCurrentConfiguration();
        if (config == null) {
            throw new ORMUtils.ORMNotEnabledException();
        }
        return config;
    }

    public Session getSession() {
        return getSession(configuration().getDataSource());
    }

    public Session getSession(String datasource) {
        HibernateConfiguration config = configuration();
        if (datasource == null) {
            datasource = config.getDataSource();
        }
        Map<String, Session> open = sessions.get();
        if (open == null) {
            open = new CaseInsensitiveMap();
            sessions.set(open);
        }
        Session session = open.get(datasource);
        // A stored session that has since been closed is replaced by a fresh one from the
        // datasource's factory, so the caller always receives an open session.
        if (session == null || !session.isOpen()) {
            session = config.getSessionFactory(datasource).openSession();
            open.put(datasource, session);
        }
        return session;
    }

    /** The session of the datasource if the request has opened one, else null. */
    public Session getOpenSession(String datasource) {
        Map<String, Session> open = sessions.get();
        // Never opens a session. When the thread has no map it returns null without consulting the
        // configuration, and a stored session may already be closed.
        return open == null ? null : open.get(datasource == null ? configuration().getDataSource() : datasource);
    }

    /** Writes the session's changes to the database, in a transaction of its own unless one is running. */
    public static void flush(Session session) {
        Transaction tx = session.getTransaction();
        // A running transaction belongs to the caller, so only the flush happens here and commit
        // or rollback stay with that caller.
        if (tx != null && tx.isActive()) {
            session.flush();
            return;
        }
        tx = session.beginTransaction();
        // done stays false when flush or commit throws, so the finally rolls back the transaction
        // begun here while the exception still propagates.
        boolean done = false;
        try {
            session.flush();
            tx.commit();
            done = true;
        } finally {
            if (!done) {
                tx.rollback();
            }
        }
    }

    public void flushAll() {
        Map<String, Session> open = sessions.get();
        if (open != null) {
            // A failing flush propagates and ends the loop, leaving the remaining sessions
            // unflushed.
            for (Session session : open.values()) {
                if (session.isOpen()) {
                    flush(session);
                }
            }
        }
    }

    public void closeSession(String datasource) {
        Map<String, Session> open = sessions.get();
        // The entry is removed even when its session is already closed, so the next getSession for
        // that datasource opens a new one.
        Session session = open == null ? null : open.remove(datasource == null ? configuration().getDataSource() : datasource);
        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    /** Closes every session of the request (flushing them first when flush is true). */
    public void closeAllSessions(boolean flush) {
        Map<String, Session> open = sessions.get();
        if (open == null) {
            return;
        }
        // The ThreadLocal is cleared before any flush, so even when a flush or close throws, the
        // next getSession on this thread starts with an empty map.
        sessions.remove();
        try {
            if (flush) {
                for (Session session : open.values()) {
                    if (session.isOpen()) {
                        flush(session);
                    }
                }
            }
        } finally {
            // Runs in the finally, so the sessions are closed whether or not flushing failed.
            for (Session session : new ArrayList<Session>(open.values())) {
                if (session.isOpen()) {
                    session.close();
                }
            }
        }
    }
}
