/*
 * Holds neo-mail.xml as a single ConfigMap: load replaces it from the file, and store writes the
 * same map back.
 */
package coldfusion.mail;

import coldfusion.server.ConfigMap;
import coldfusion.server.MailSpoolService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The mail spool service: the mail server and spool settings of neo-mail.xml.
 */
public class MailSpooler extends ServiceBase implements MailSpoolService {

    private final File configFile;
    private final String rootDir;
    private ConfigMap settings;

    public MailSpooler(File configFile, String rootDir) {
        this.configFile = configFile;
        this.rootDir = rootDir;
    }

    public void load() throws ServiceException {
        // The file must deserialize to a ConfigMap. settings stays null until this runs, so a
        // store before load passes null to serialize.
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }
}
