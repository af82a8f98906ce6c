/*
 * Loads the document settings from the config file, builds the font set from its fonts map, and
 * sets up the PDF generation services with a fresh key pair; store writes the same settings map
 * back. load must run before the getters, because the settings and the font set stay null until it
 * does. The RSA key pair is split: the helper gets the private half and keeps it encrypted with
 * the seed, and HttpPDFRequestHandler gets the public half for registration.
 */
package coldfusion.document;

import coldfusion.document.webkit.HttpPDFRequestHandler;
import coldfusion.server.ConfigMap;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import com.adobe.internal.pdftoolkit.core.fontset.PDFFontSet;

import coldfusion.util.PasswordUtils;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

/**
 * The document service: the document (PDF) settings of neo-document.xml and the watermark
 * image of developer editions.
 */
public class DocumentServiceImpl extends ServiceBase implements DocumentService {

    /** The seed the PDF generation services' key was kept with before the current one. */
    static String oldSeed;

    private final File configFile;
    private final File watermarkFile;
    private final String rootDir;
    /**
     * Null until load; store writes back this same map, so changes made to it between the two
     * calls are saved.
     */
    private ConfigMap settings;
    private PDFFontSet fontSet;

    public DocumentServiceImpl(File configFile, File watermarkFile, String rootDir) {
        this.configFile = configFile;
        this.watermarkFile = watermarkFile;
        this.rootDir = rootDir;
    }

    public void load() throws ServiceException {
        // Both the fonts map and the servicemanagers map are read from this one deserialized map.
        settings = (ConfigMap) deserialize(configFile);
        fontSet = new PDFFontSet((Map) settings.get("fonts"));
        setupPDFgServiceManagers();
    }

    /**
     * The PDF generation services of neo-document.xml ("servicemanagers", by name: hostname,
     * port, weight, islocal, ishttps, isenabled), which cfhtmltopdf sends pages to. A key pair
     * is made for this run: its private half is kept (encrypted with the seed) in lib/.prikey and
     * decrypts the session ids the services give at registration, which is done at first use.
     */
    private void setupPDFgServiceManagers() throws ServiceException {
        try {
            PDFgServiceManagerHelper helper = PDFgServiceManagerHelper.getInstance();
            // the seed of lib/seed.properties, or without one the server's id
            oldSeed = PasswordUtils.getInstance().getSeed();
            // A null seed falls back to the decimal text of the server id, so the helper always
            // gets a seed.
            if (oldSeed == null)
                oldSeed = String.valueOf(PDFgServiceManagerHelper.serverId);
            helper.setSeed(oldSeed);
            // The key path is the config file's folder with a trailing separator, so file names
            // can be appended to it directly.
            helper.setPrivateKeyPath(configFile.getAbsoluteFile().getParent() + File.separator);
            // A new 2048-bit pair is made on every load; its private half is stored and loaded
            // before the public half is handed to the request handler.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            RSAPrivateKey privateKey = (RSAPrivateKey) keys.getPrivate();
            helper.encryptSetStorePKey(privateKey.getModulus(), privateKey.getPrivateExponent());
            helper.loadPrivateKey();
            HttpPDFRequestHandler.setPublicKey((RSAPublicKey) keys.getPublic());
            Map managers = (Map) settings.get("servicemanagers");
            // Without a servicemanagers map no service is added; each value in the map is a
            // ConfigMap that the helper turns into a service.
            if (managers != null)
                for (Object manager : managers.values())
                    helper.addServiceManager(helper.loadFromConfigMap((ConfigMap) manager), false);
        } catch (java.security.GeneralSecurityException e) {
            // Key generation failures, such as RSA being unavailable, reach the caller as a
            // ServiceException.
            throw new ServiceException(e);
        }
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
        // Returns null both when the file is absent and when the path is a directory.
        return watermarkFile.isFile() ? watermarkFile : null;
    }

    /**
     * The fonts are read when the service starts, so they are ready once it has.
     */
    public void waitForFontInitialization() {
    }
}
