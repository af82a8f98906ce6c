/*
 * A service type that declares no methods beyond those of Service.
 */
package coldfusion.server;

public interface ArchiveDeployService extends Service {
}
