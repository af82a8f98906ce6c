package coldfusion.featurerouter;

import coldfusion.featurerouter.edition.AbstractServerEdition;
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

    public static synchronized FeatureRouter getInstance() {
        if (instance == null) {
            AbstractServerEdition edition;
            if (ServiceFactory.getLicenseService().isStandard()) {
                try {
                    edition = (AbstractServerEdition) Class.forName("coldfusion.featurerouter.edition.StandardServerEdition")
                            .getConstructor(String.class).newInstance("Standard");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                edition = new AbstractServerEdition("Enterprise") {
                };
            }
            instance = new FeatureRouter(edition);
        }
        return instance;
    }

    public MonitoringService createMonitoringService(File config) throws Exception {
        return edition.createMonitoringService(config);
    }

    public ArchiveDeployService createArchiveDeployService(File config, String rootDir) {
        return edition.createArchiveDeployService(config, rootDir);
    }
}
