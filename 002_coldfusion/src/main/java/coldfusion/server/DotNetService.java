/*
 * Contract giving the local port, protocol and output directory used to reach .NET objects.
 */
package coldfusion.server;

/**
 * The connection to the .NET side.
 */
public interface DotNetService extends Service {
    int getLocalDotnetPort();

    String getProtocol();

    String getOutputDir();

    void setOutputDir(String dir);

    boolean isDotNetObject(Object obj);
}
