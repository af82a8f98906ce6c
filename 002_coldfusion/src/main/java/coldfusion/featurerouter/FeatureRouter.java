/*
 * A singleton front for the edition: every feature check, lock release, request-end call and
 * edition-specific service creation goes straight to the one AbstractServerEdition chosen when the
 * instance is first made. The license service is asked once, so a later licence change does not
 * change the edition.
 */
package coldfusion.featurerouter;

import coldfusion.featurerouter.edition.AbstractServerEdition;
import coldfusion.featurerouter.edition.StandardServerEdition;
import coldfusion.monitor.MonitoringService;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.ServiceFactory;

import java.io.File;

/**
 * Hands the features that differ between editions to the edition the licence gives: the standard
 * edition (coldfusion.featurerouter.edition.StandardServerEdition) for a standard licence, the
 * full edition, where every feature is allowed, for any other. Made on first use, after the
 * licence service has started.
 */
public class FeatureRouter {

    private static FeatureRouter instance;

    private final AbstractServerEdition edition;

    private FeatureRouter(AbstractServerEdition edition) {
        this.edition = edition;
    }

    /**
     * Synchronized so that two first callers cannot build two routers or register the request
     * listener twice.
     */
    public static synchronized FeatureRouter getInstance() {
        if (instance == null) {
            AbstractServerEdition edition;
            if (ServiceFactory.getLicenseService().isStandard()) {
                edition = new StandardServerEdition("Standard");
            } else {
                // An anonymous subclass of the abstract base, which already allows every feature
                // and has no lock to release.
                edition = new AbstractServerEdition("Enterprise") {
                };
            }
            instance = new FeatureRouter(edition);
            // A final copy for the anonymous listener to capture; the listener passes null params,
            // unlike onRequestEnd below, which passes the caller's map.
            final AbstractServerEdition ended = edition;
            // the edition's request-end work (giving back the feature lock) runs as each request ends
            coldfusion.runtime.RequestLifecycleListener.addListener(new coldfusion.runtime.RequestLifecycleListener() {
                protected void requestEnded(int kind, Object data) {
                    ended.onRequestEnd(null);
                }
            });
        }
        return instance;
    }

    /** Lets the request use the feature, or throws when this edition doesn't have it. */
    public void allowFeature(int featureCode, Object params) {
        allowFeature(featureCode, null, params);
    }

    public void allowFeature(int featureCode, String tagName, Object params) {
        // params is cast to Map, so an argument that is not a Map fails with ClassCastException
        // here.
        edition.allowFeature(featureCode, tagName, (java.util.Map) params);
    }

    public boolean isFeatureAllowed(Integer featureCode) {
        // featureCode is unboxed, so a null argument throws NullPointerException.
        return edition.isFeatureAllowed(featureCode.intValue());
    }

    /** Gives back the lock of the features that run one request at a time. */
    public void releaseEnterpriseFeatureLock() {
        edition.releaseEnterpriseFeatureLock();
    }

    /** The request ends: the edition's request-end work runs. */
    public void onRequestEnd(java.util.Map params) {
        edition.onRequestEnd(params);
    }

    public MonitoringService createMonitoringService(File config) throws Exception {
        return edition.createMonitoringService(config);
    }

    public ArchiveDeployService createArchiveDeployService(File config, String rootDir) {
        return edition.createArchiveDeployService(config, rootDir);
    }
}
