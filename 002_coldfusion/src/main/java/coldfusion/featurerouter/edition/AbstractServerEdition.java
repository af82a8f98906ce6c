/*
 * The base edition, which allows every feature and builds the full monitoring and archive deploy
 * services; a subclass limits features by overriding the checks and hooks.
 */
package coldfusion.featurerouter.edition;

import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.monitor.MonitoringService;
import coldfusion.server.ArchiveDeployService;

import java.io.File;

/**
 * An edition of the server and the services it makes. This base is the full edition: an edition
 * that limits features overrides what it limits.
 */
public abstract class AbstractServerEdition {

    private final String editionName;

    protected AbstractServerEdition(String editionName) {
        this.editionName = editionName;
    }

    public String getEditionName() {
        return editionName;
    }

    /**
     * Whether this edition has the feature; the full edition has them all.
     */
    public boolean isFeatureAllowed(int featureCode) {
        return true;
    }

    /**
     * Lets a request use a feature, throwing when the edition doesn't have it; the full edition
     * has them all.
     */
    public void allowFeature(int featureCode, String tagName, java.util.Map params) {
    }

    /**
     * Features of the event gateways.
     */
    public boolean isGatewayFeature(int featureCode) {
        // Only code 3, send_gateway_message, counts; it is compared by int value because the
        // constant is a boxed Integer.
        return featureCode == EFRConstants.send_gateway_message.intValue();
    }

    /**
     * The full server monitor, coldfusion.monitor.MonitoringServiceImpl.
     */
    public MonitoringService createMonitoringService(File config) throws Exception {
        // Loaded by name through reflection, so the class is only needed at run time; a missing
        // class or constructor comes out as the checked exception this method declares.
        return (MonitoringService) Class.forName("coldfusion.monitor.MonitoringServiceImpl").getConstructor(File.class).newInstance(config);
    }

    public ArchiveDeployService createArchiveDeployService(File config, String rootDir) {
        // A new service is made on each call and nothing here keeps it, so the caller owns the
        // returned service.
        return new ArchiveDeployServiceImpl(config, rootDir);
    }

    /** Gives back the lock of the features that run one request at a time; the full edition has none. */
    public void releaseEnterpriseFeatureLock() {
    }

    /** A request ends; the full edition has nothing to do then. */
    public void onRequestEnd(java.util.Map params) {
    }
}
