/*
 * Holds neo-solr.xml as a single ConfigMap. load replaces it from the file, the setters and
 * getters work on its keys, and store or the collection and language methods write it back.
 * getSolrClient builds a new HTTP client from the host, port, webapp and HTTPS flag on every call.
 * getCollectionInfo uses such a client to ask Solr's core admin for a collection's status and adds
 * the folder registered here. Every method that touches settings needs load to have run first,
 * because the field starts null.
 */
package coldfusion.lucene;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.SolrService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.common.util.NamedList;

/**
 * The search service: the Solr server's address and credentials, the registered collections
 * (name to folder) and the languages of neo-solr.xml.
 */
public class SolrServiceImpl extends ServiceBase implements SolrService {

    private final File configFile;
    /**
     * This is null until load runs, and each load replaces it whole, dropping any unsaved changes.
     */
    private ConfigMap settings;

    public SolrServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    public void load() throws ServiceException {
        // The file must deserialize to a ConfigMap, or the cast throws ClassCastException.
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    /**
     * The setters change only the in-memory map. Nothing reaches neo-solr.xml until store runs or
     * one of the collection or language methods serializes the map.
     */
    public void setSolrHost(String host) {
        settings.put("solrHost", host);
    }

    public void setSolrPort(int port) {
        // Ports and the buffer size are stored as Integer. The getters read any Number, so whole
        // numbers read back from the file also work.
        settings.put("solrPort", Integer.valueOf(port));
    }

    public void setSolrhttpsport(int httpsPort) {
        settings.put("solrhttpsport", Integer.valueOf(httpsPort));
    }

    public void setSolrWebapp(String webapp) {
        settings.put("solrWebapp", webapp);
    }

    public void setSolrHome(String home) {
        settings.put("solrHome", home);
    }

    public void setSolrBufferSize(int bufferSize) {
        settings.put("solrBufferSize", Integer.valueOf(bufferSize));
    }

    public void setUsername(String username) {
        settings.put("username", username);
    }

    public void setPassword(String password) {
        settings.put("password", password);
    }

    public void setHttpsEnabled(String httpsEnabled) {
        settings.put("httpsenabled", httpsEnabled);
    }

    public String getSolrHost() {
        return (String) settings.get("solrHost");
    }

    public int getSolrPort() {
        // The key must be present, because intValue on a missing entry throws
        // NullPointerException. The same holds for the HTTPS port and the buffer size.
        return ((Number) settings.get("solrPort")).intValue();
    }

    public int getSolrhttpsport() {
        return ((Number) settings.get("solrhttpsport")).intValue();
    }

    public String getSolrWebapp() {
        return (String) settings.get("solrWebapp");
    }

    public String getSolrHome() {
        return (String) settings.get("solrHome");
    }

    public int getSolrBufferSize() {
        return ((Number) settings.get("solrBufferSize")).intValue();
    }

    public String getUsername() {
        return (String) settings.get("username");
    }

    public String getPassword() {
        return (String) settings.get("password");
    }

    public String getHttpsenabled() {
        return (String) settings.get("httpsenabled");
    }

    public Map<String, String> getCredentials() {
        // A new map is made on every call, and its values are null when the keys are absent.
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("username", getUsername());
        credentials.put("password", getPassword());
        return credentials;
    }

    /**
     * A client for the Solr server: HTTPS on the HTTPS port when httpsenabled is "true".
     */
    public SolrClient getSolrClient() {
        // Boolean.valueOf is true only for "true" in any letter case. null, "yes" or "1" all mean
        // plain HTTP.
        boolean https = Boolean.valueOf(getHttpsenabled()).booleanValue();
        String url = (https ? "https://" : "http://") + getSolrHost() + ":" + (https ? getSolrhttpsport() : getSolrPort()) + "/" + getSolrWebapp();
        // Every call returns a new client, which the caller must close.
        return new HttpSolrClient.Builder(url).build();
    }

    /**
     * The Solr core status of a collection, with the folder it was registered with under "path".
     */
    public Map getCollectionInfo(String collectionName) throws IOException, SolrServerException {
        // try-with-resources closes the client even when the status request throws.
        try (SolrClient client = getSolrClient()) {
            // getStatus asks the core admin about just this core. getCoreStatus gives null for a
            // core that Solr doesn't report.
            NamedList<Object> status = CoreAdminRequest.getStatus(collectionName, client).getCoreStatus(collectionName);
            Map info = new HashMap();
            // For a core Solr doesn't know, the returned map holds only "path".
            if (status != null) {
                info.putAll(status.asShallowMap());
            }
            // The path is null when the collection was never registered here.
            info.put("path", collections().get(collectionName));
            return info;
        }
    }

    public void registerCollection(String collectionName, String collectionPath) {
        // Registering a name again replaces its stored folder. The write happens at once and
        // includes any unsaved setter changes.
        collections().put(collectionName, collectionPath);
        serialize(settings, configFile);
    }

    /**
     * Registers the collections of another neo-solr.xml, such as that of an earlier install.
     */
    public void migrateCollections(String path) {
        // The other file must deserialize to a Map. Its "collections" entries overwrite same-named
        // ones here.
        Map other = (Map) ((Map) deserialize(new File(path))).get("collections");
        // Nothing is written when the other file has no collections entry.
        if (other != null) {
            collections().putAll(other);
            serialize(settings, configFile);
        }
    }

    /** The languages of neo-solr.xml, each a map of its "language" name and the "suffix" of its fields. */
    public java.util.Vector<Map> getLanguages() {
        java.util.Vector<Map> list = new java.util.Vector<Map>();
        // "languages" maps each language name to its suffix, and the entries come out in that
        // map's iteration order.
        Map languages = (Map) settings.get("languages");
        if (languages != null) {
            for (Object name : languages.keySet()) {
                Map language = new HashMap();
                language.put("language", name);
                language.put("suffix", languages.get(name));
                list.add(language);
            }
        }
        return list;
    }

    public void removeLanguage(String language) {
        Map languages = (Map) settings.get("languages");
        // The file is written only when the language was actually present.
        if (languages != null && languages.remove(language) != null) {
            serialize(settings, configFile);
        }
    }

    /**
     * The password is kept as given in neo-solr.xml: there is no encrypted password to carry
     * over.
     */
    public void reEncryptPasswordForMigration(String decryptionSalt, String encryptionSalt, String configFilePath, int decryptKeyLength, int encryptKeyLength) {
        // Every call throws, whatever the arguments, so a migration must not rely on this method
        // to carry passwords over.
        throw new UnsupportedOperationException("passwords of neo-solr.xml are not encrypted");
    }

    private Map collections() {
        Map collections = (Map) settings.get("collections");
        // The map is created on first need and put into settings so that later calls share it. It
        // reaches the file with the next serialize.
        if (collections == null) {
            collections = new ConfigMap();
            settings.put("collections", collections);
        }
        return collections;
    }
}
