package coldfusion.server;

/**
 * A service type that declares no methods beyond those of Service.
 */
public interface RegistryService extends Service {
}
