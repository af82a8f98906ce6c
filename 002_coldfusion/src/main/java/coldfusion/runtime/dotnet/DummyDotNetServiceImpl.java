/*
 * Stands in for the .NET service where no .NET side runs: both settings getters always throw,
 * isDotNetObject is always false, and only the output directory is kept, in memory.
 */
package coldfusion.runtime.dotnet;

import coldfusion.server.DotNetService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

/**
 * The .NET service of the command line (tools.CLI), where no .NET side runs: asking for its port
 * or protocol reports the service as not available, and no object is a .NET object.
 */
public class DummyDotNetServiceImpl extends ServiceBase implements DotNetService {
    /**
     * The output directory still works here, so callers that set and read it need no .NET side.
     */
    private String outputDir;

    public int getLocalDotnetPort() {
        throw new ServiceFactory.ServiceNotAvailableException("DotNet");
    }

    public String getProtocol() {
        throw new ServiceFactory.ServiceNotAvailableException("DotNet");
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String dir) {
        outputDir = dir;
    }

    public boolean isDotNetObject(Object obj) {
        return false;
    }
}
