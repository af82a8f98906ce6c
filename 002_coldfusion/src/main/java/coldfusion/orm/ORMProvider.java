/*
 * Decides for each application whether ORM runs, and owns its configuration.
 * initializeORMForApplication reads ormenabled and either drops the stored configuration or builds
 * one through ConfigurationManager. reload tears the configuration down and builds it again.
 * onRequestEnd flushes and closes the request's sessions through HibernateSessionManager and
 * passes the changes to ORMSearchManager.
 */
package coldfusion.orm;

import coldfusion.filter.FusionContext;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.hibernate.HibernateSessionManager;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Cast;

import java.io.File;
import java.util.Map;

/**
 * The ORM provider of the server, made once at server start. An application whose settings turn
 * ORM on (this.ormenabled, with this.datasource and this.ormsettings) gets its configuration on
 * its first request; each request's ORM sessions end with the request.
 */
public class ORMProvider {

    /**
     * Created lazily and shared by every application, so the lock in initializeORMForApplication
     * also serializes builds across all applications.
     */
    private static ORMProvider defaultProvider;

    public static synchronized void init() {
        if (defaultProvider == null) {
            defaultProvider = new ORMProvider();
        }
    }

    public static ORMProvider getDefault() {
        init();
        return defaultProvider;
    }

    /** The ORM configuration of the running request's application, or null. */
    public ORMConfiguration getCurrentConfiguration() {
        // Returns null without asking ConfigurationManager when FusionContext has no current
        // context.
        return FusionContext.getCurrent() == null ? null : ConfigurationManager.getCurrentConfiguration();
    }

    /**
     * Starts the ORM of the application when its settings turn it on and it has not started yet
     * (the persistent CFCs are mapped, the tables made as dbcreate says, the session factory
     * built); an application that turned it off loses its configuration.
     */
    public void initializeORMForApplication(ApplicationScope app, FusionContext fc) {
        Map settings = app.getApplicationSettingsMap();
        Object enabled = settings.get("ormenabled");
        // An absent or empty ormenabled counts as off before Cast._boolean ever sees it.
        boolean on = enabled != null && !"".equals(enabled) && Cast._boolean(enabled);
        ConfigurationManager manager = ConfigurationManager.getInstance();
        String appName = app.getName();
        if (!on) {
            HibernateConfiguration old = manager.removeConfiguration(appName);
            if (old != null) {
                old.close();
            }
            return;
        }
        // This unlocked check spares the common already-built case the wait on the lock. The check
        // is repeated inside the lock because another thread may have finished the build
        // meanwhile.
        if (manager.getConfiguration(appName) != null) {
            return;
        }
        synchronized (this) {
            if (manager.getConfiguration(appName) != null) {
                return;
            }
            // Without an application path, the folder of the requested page is used; e.g.
            // /site/app/index.cfm gives /site/app. Both may be null.
            String appLocation = fc.getApplicationPath();
            if (appLocation == null && fc.getPagePath() != null) {
                appLocation = new File(fc.getPagePath()).getParent();
            }
            // done stays false when any of the three steps throws. The finally block then removes
            // and closes whatever was stored and drops the search factory, so the null checks
            // above never find a half-built configuration. The exception still reaches the caller.
            boolean done = false;
            try {
                manager.initConfiguration(appName, appLocation);
                manager.getConfiguration(appName).buildSessionFactory();
                manager.buildSearchMetadata(appName);
                done = true;
            } finally {
                if (!done) {
                    HibernateConfiguration failed = manager.removeConfiguration(appName);
                    if (failed != null) {
                        failed.close();
                    }
                    ORMSearchManager.removeSearchFactory(app);
                }
            }
        }
    }

    /** Builds the application's ORM again (ORMReload). */
    public void reload(ApplicationScope app, FusionContext fc) {
        // Removing first is what lets initializeORMForApplication build again instead of returning
        // early. Open sessions are closed unflushed before the old configuration is closed.
        HibernateConfiguration old = ConfigurationManager.getInstance().removeConfiguration(app.getName());
        HibernateSessionManager.getInstance().closeAllSessions(false);
        if (old != null) {
            old.close();
        }
        ORMSearchManager.removeSearchFactory(app);
        initializeORMForApplication(app, fc);
    }

    /**
     * At the end of a request its ORM sessions are flushed (unless ormsettings.flushatrequestend
     * is false or the request failed) and closed, and the search index takes the changes.
     */
    public void onRequestEnd(boolean completed) {
        HibernateConfiguration config = (HibernateConfiguration) getCurrentConfiguration();
        // A failed request never flushes, so its unsaved changes are dropped. Without a
        // configuration the sessions are still closed.
        boolean flush = completed && config != null && config.getORMSettings().isFlushAtRequestEnd();
        HibernateSessionManager.getInstance().closeAllSessions(flush);
        if (config != null && config.getORMSettings().isSearchEnabled()) {
            if (completed) {
                ORMSearchManager.getInstance().onPageRequestEnd();
            } else {
                ORMSearchManager.clearLuceneTask();
            }
        }
    }
}
