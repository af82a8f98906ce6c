/*
 * Contract for edition and server-type queries, plus switches for command-line compiling and file
 * watching.
 */
package coldfusion.server;

/**
 * The licence the server runs under: its edition and server type.
 */
public interface LicenseService extends Service {
    boolean isStandard();

    boolean isEnterprise();

    boolean isDeveloper();

    /** 1 for a standalone server. */
    int getServerType();

    void runAsCommandLineCompile(boolean commandLine);

    void setEnableWatch(boolean enableWatch);

    void registerWithWatchService();
}
