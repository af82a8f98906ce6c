/*
 * Reads the properties file when the service loads and logs whether a serial number was present.
 * The edition questions have fixed answers whatever the file holds: developer yes, standard and
 * enterprise no. The watch on the file is registered in the constructor, so it is in place from
 * the very first load. getServerType tells the standalone server apart from any other servlet
 * container by whether the launcher class can be loaded.
 */
package coldfusion.license;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The licence service. It reads lib/license.properties (sn, the serial number, and previous_sn)
 * and reloads it when the file changes. No serial number can be verified by this program, so the
 * server always runs as an install without one: the developer edition, neither standard nor
 * enterprise.
 */
public class LicenseServiceImpl extends ServiceBase implements LicenseService {

    private final File licenseFile;
    private boolean commandLineCompile;

    public LicenseServiceImpl(File licenseFile) {
        this.licenseFile = licenseFile;
        setWatchFile(licenseFile);
    }

    public void load() throws ServiceException {
        Properties loaded = new Properties();
        // A missing file leaves the properties empty, so sn is "" and the no-serial message is
        // logged. An unreadable file fails load with a ServiceException.
        if (licenseFile.exists()) {
            try (InputStream in = new FileInputStream(licenseFile)) {
                loaded.load(in);
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
        // Surrounding spaces are trimmed, so a blank sn counts as none. The value feeds only the
        // log message below and never the edition answers.
        String sn = loaded.getProperty("sn", "").trim();
        info(sn.length() == 0 ? "No serial number: developer edition"
                : "The serial number cannot be verified: developer edition");
    }

    public boolean isDeveloper() {
        return true;
    }

    public boolean isStandard() {
        return false;
    }

    public boolean isEnterprise() {
        return false;
    }

    /**
     * 1 for the standalone server, started by com.adobe.coldfusion.launcher.Launcher; 0 in any
     * other servlet container.
     */
    public int getServerType() {
        try {
            // Class.forName loads and initializes the class on every call, because the result
            // isn't cached.
            Class.forName("com.adobe.coldfusion.launcher.Launcher");
            return 1;
        } catch (ClassNotFoundException e) {
            return 0;
        }
    }

    /**
     * Set for a compile from the command line, which runs outside the server.
     */
    public void runAsCommandLineCompile(boolean commandLine) {
        commandLineCompile = commandLine;
    }
}
