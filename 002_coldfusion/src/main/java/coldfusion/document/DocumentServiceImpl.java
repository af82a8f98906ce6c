package coldfusion.document;

import coldfusion.server.ConfigMap;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * The document service: the document (PDF) settings of neo-document.xml and the watermark
 * image of developer editions.
 */
public class DocumentServiceImpl extends ServiceBase implements DocumentService {

    private final File configFile;
    private final File watermarkFile;
    private final String rootDir;
    private ConfigMap settings;

    public DocumentServiceImpl(File configFile, File watermarkFile, String rootDir) {
        this.configFile = configFile;
        this.watermarkFile = watermarkFile;
        this.rootDir = rootDir;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    /**
     * The fonts of neo-document.xml (map "fonts") that documents may use.
     */
    public Object getAssemblerFontSet() {
        return settings.get("fonts");
    }

    /**
     * The watermark image of the developer edition, when it is there.
     */
    public File getWmimageFileWithChecksum() {
        return watermarkFile.isFile() ? watermarkFile : null;
    }

    /**
     * The fonts are read when the service starts, so they are ready once it has.
     */
    public void waitForFontInitialization() {
    }
}
