package coldfusion.document;

import coldfusion.server.ConfigMap;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;

import java.io.File;
import java.util.Map;

/**
 * The document service: the document (PDF) settings of neo-document.xml and the watermark
 * image of developer editions.
 */
public class DocumentServiceImpl extends ServiceBase implements DocumentService {

    private final File configFile;
    private final File watermarkFile;
    private final String rootDir;
    private ConfigMap settings;
    private PDFFontSet fontSet;

    public DocumentServiceImpl(File configFile, File watermarkFile, String rootDir) {
        this.configFile = configFile;
        this.watermarkFile = watermarkFile;
        this.rootDir = rootDir;
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
        fontSet = new PDFFontSet((Map) settings.get("fonts"));
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    /**
     * The font set of the fonts of neo-document.xml (map "fonts") that documents may use.
     */
    public Object getAssemblerFontSet() {
        return fontSet;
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
