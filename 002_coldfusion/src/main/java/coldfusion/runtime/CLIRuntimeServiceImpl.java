/*
 * Builds the inherited runtime service from a settings file found under the given root, with the
 * trusted-cache flag fixed at construction.
 */
package coldfusion.runtime;

import java.io.File;

/**
 * The runtime service of a template run from the shell (cfcli): the settings of the install's
 * lib/neo-runtime.xml under the given root, read once and not watched for changes.
 */
public class CLIRuntimeServiceImpl extends RuntimeServiceImpl {
    private final boolean trustedCache;

    /**
     * @param trustedCache whether compiled templates are reused without checking their source
     *        for changes (a one-off run from the shell never sees them change)
     */
    public CLIRuntimeServiceImpl(String rootDir, boolean trustedCache) {
        // The settings path is rootDir, then lib, then neo-runtime.xml, joined with the platform
        // separator.
        super(new File(rootDir + File.separatorChar + "lib" + File.separatorChar + "neo-runtime.xml"), rootDir, "cli", "");
        this.trustedCache = trustedCache;
        setEnableWatch(false);
    }

    public boolean isTrustedCache() {
        // Set only by the constructor; nothing in this class changes it later.
        return trustedCache;
    }
}
