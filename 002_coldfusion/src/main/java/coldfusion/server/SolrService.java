/*
 * Declares the Solr search service contract: connection settings (host, HTTP and HTTPS ports,
 * webapp, home, buffer size, credentials) as setter and getter pairs, collection registration and
 * lookup, SolrJ client access, and migration helpers.
 */
package coldfusion.server;

import java.io.IOException;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;

public interface SolrService extends Service {
  void setSolrHost(String host);

  void setSolrPort(int port);

  void setSolrhttpsport(int httpsPort);

  void setSolrWebapp(String webapp);

  void setSolrHome(String home);

  void setSolrBufferSize(int bufferSize);

  void setUsername(String username);

  void setPassword(String password);

  String getSolrHost();

  int getSolrPort();

  int getSolrhttpsport();

  String getSolrWebapp();

  String getSolrHome();

  int getSolrBufferSize();

  Map getCollectionInfo(String collectionName) throws IOException, SolrServerException;

  void registerCollection(String collectionName, String collectionPath);

  SolrClient getSolrClient();

  void migrateCollections(String path);

  String getUsername();

  String getPassword();

  /**
   * The HTTPS flag is a String, and the getter is spelled getHttpsenabled while the setter is
   * setHttpsEnabled.
   */
  String getHttpsenabled();

  void setHttpsEnabled(String httpsEnabled);

  Map<String, String> getCredentials();

  void removeLanguage(String language);

  /**
   * Takes separate salts and key lengths for decrypting and for re-encrypting, plus the config
   * file path.
   */
  void reEncryptPasswordForMigration(String decryptionSalt, String encryptionSalt, String configFilePath, int decryptKeyLength, int encryptKeyLength);

}
