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
     * Features of the event gateways.
     */
    public boolean isGatewayFeature(int featureCode) {
        return featureCode == EFRConstants.send_gateway_message.intValue();
    }

    /**
     * The full server monitor, coldfusion.monitor.MonitoringServiceImpl.
     */
    public MonitoringService createMonitoringService(File config) throws Exception {
        return (MonitoringService) Class.forName("coldfusion.monitor.MonitoringServiceImpl").getConstructor(File.class).newInstance(config);
    }

    public ArchiveDeployService createArchiveDeployService(File config, String rootDir) {
        return new ArchiveDeployServiceImpl(config, rootDir);
    }
}
