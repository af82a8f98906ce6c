/*
 * Builds Solr clients from the configured search service and uses them to manage cores, index
 * content and run searches. Client creation reads host, port, webapp and HTTPS settings, and
 * optional basic-auth credentials whose password is decrypted with the static seed from setSeed.
 * Indexing turns raw body text, query rows, directories or file lists into SolrInputDocuments,
 * extracting text with HTML, PDF, Office, RTF or Tika readers, and sends them in batches sized by
 * the admin buffer setting. Searching goes through getSearchResult, which builds a SolrQuery.
 * formatSearchResult then runs it and flattens each hit into an upper-case keyed map, and an
 * exact-match query is tried when nothing is found.
 */
package coldfusion.tagext.search;

import coldfusion.log.CFLogs;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.QueryVector;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SolrService;
import coldfusion.sql.QueryTable;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.lucene.document.DateTools;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class SolrUtils {

  private static final String ASC = "asc";
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  /**
   * Fields dropped from every search hit by isFieldRequired. The lookup uses lower-cased, trimmed
   * field names, so entries here must stay lower case.
   */
  private static final String[] fieldsNotRequired = new String[] { "spell", "modified", "mime", "contents", "uid" };

  /**
   * Set form of the excluded field names, used for membership tests when building result maps.
   */
  private static final Set<String> fieldsNotReqSet = new HashSet<>(Arrays.asList(fieldsNotRequired));

  private static final String SCORE = "score";
  private static final String KEY = "key";
  private static final String MODIFIED = "modified";
  public static final String FIELDBOOST = "fieldboost";
  public static final String DOCBOOST = "docboost";
  private static final String UID = "uid";
  private static final String TITLE = "title";
  private static final String SUMMARY = "summary";
  private static final String AUTHOR = "author";
  private static final String URL = "url";
  private static final String SIZE = "size";
  private static final String MIME = "mime";
  private static final String CATEGORY = "category";
  private static final String CATEGORYTREE = "categorytree";
  /**
   * Suffix that marks a custom field as a date: blank values for such fields are skipped when
   * indexing, and query values are converted by formatDate before indexing.
   */
  private static final String DATEEXTENSION = "_dt";
  /**
   * Capitalised name used both as a Solr field and as a key in the metadata maps that the
   * extractors return, so the case must match what those maps hold.
   */
  private static final String KEYWORDS = "Keywords";
  private static final String SUBJECT = "Subject";

  /**
   * Keys of the Struct returned by every addDocument overload: ERRORS maps an item to its error
   * text and doccount holds the number of documents sent.
   */
  public static final String ERRORS = "ERRORS";
  public static final String DOCCOUNT = "doccount";

  /**
   * Method to fetch solr buffersize from admin, in bytes
   */
  private static long getSolrBufferSizeInBytes() {
    // The admin setting is in megabytes and is scaled to bytes, so a setting of 40 becomes
    // 41,943,040. This is the threshold the addDocument loops compare against the accumulated text
    // size.
    SolrService service = ServiceFactory.getSolrService();
    return service.getSolrBufferSize() * 1024 * 1024;
  }

  /**
   * method to create solr url, using https when it is enabled
   *
   * @param solrService
   * @return
   */
  public static String getSolrURL(SolrService solrService) {
    // The HTTPS flag is read from the service returned by ServiceFactory, not from the argument;
    // the argument only supplies host, port and webapp.
    SolrService service = ServiceFactory.getSolrService();
    boolean isHttpsRequired = Boolean.valueOf(service.getHttpsenabled());
    return _getSolrUrl(solrService, isHttpsRequired);

  }

  /**
   * method to create https solr url
   *
   * @param solrService
   * @return
   */
  public static String getHttpsSolrURL(SolrService solrService) {
    return _getSolrUrl(solrService, true);

  }

  private static String _getSolrUrl(SolrService solrService, boolean isHttps) {
    String host = solrService.getSolrHost();
    int port = solrService.getSolrPort();
    if (isHttps) {
      port = solrService.getSolrhttpsport();
      if (0 == port) {// default

        port = 8443;
      }
    }
    String webapp = solrService.getSolrWebapp();

    return new StringBuilder(isHttps ? "https" : "http").append("://").append(host).append(":").append(port).append("/").append(webapp).toString();
  }

  /**
   * Method to get the names of the cores
   *
   * @param url
   * @return
   * @throws SolrServerException
   * @throws IOException
   */
  public static ArrayList<String> getCoreNames(String url) throws SolrServerException, IOException {
    // A null core name in getStatus asks for the status of every core. The keys of the returned
    // status list are the core names, in the order the server reports them.
    SolrClient client = getSolrClient(url);
    ArrayList<String> cores = new ArrayList<String>();
    CoreAdminResponse res = CoreAdminRequest.Create.getStatus(null, client);
    NamedList<NamedList<Object>> list = res.getCoreStatus();
    Iterator<Map.Entry<String, NamedList<Object>>> iter = list.iterator();
    while (iter.hasNext()) {
      Map.Entry<String, NamedList<Object>> entry = iter.next();
      String key = entry.getKey();
      cores.add(key);
    }
    return cores;
  }

  public static void restartSolrCore(String core, String url) throws IOException, SolrServerException {
    SolrClient client = getSolrClient(url);
    // Core names arrive URL-encoded (see fixURL) and are decoded before the reload request.
    core = URLDecoder.decode(core);
    CoreAdminRequest.reloadCore(core, client);
  }

  /**
   *
   * @param url
   * @param cores
   * @return
   * @throws SolrServerException
   * @throws IOException
   */
  public static int getSolrDocCount(String url, String cores) throws SolrServerException, IOException {
    // The cores argument is a comma-separated list of URL-encoded names. The index.numDocs value
    // is summed over each status entry, so "a,b" with 10 and 5 documents returns 15.
    SolrClient client = getSolrClient(url);
    int doccount = 0;
    for (String core : cores.split(",")) {
      core = URLDecoder.decode(core);
      CoreAdminResponse res = CoreAdminRequest.Create.getStatus(core, client);
      NamedList<NamedList<Object>> list = res.getCoreStatus();
      Iterator<Map.Entry<String, NamedList<Object>>> iter = list.iterator();
      while (iter.hasNext()) {
        Map.Entry<String, NamedList<Object>> entry = iter.next();
        NamedList<Object> value = entry.getValue();
        SimpleOrderedMap<Object> o = (SimpleOrderedMap<Object>) value.get("index");
        doccount += ((Integer) o.get("numDocs")).intValue();

      }
    }
    return doccount;
  }

  /**
   * this function returns the collection instance path
   *
   * @param collection
   * @param url
   * @return
   * @throws IOException
   * @throws SolrServerException
   */
  public static String getCollectionPath(String collection, String url) throws IOException, SolrServerException {
    // Returns the instanceDir of the first status entry, but only when Solr answers the URL and
    // the directory exists on this machine; otherwise it returns the empty string.
    SolrClient client = getSolrClient(url);
    String path = "";
    if (isSolrRunning(url)) {
      CoreAdminResponse res = CoreAdminRequest.Create.getStatus(collection, client);
      NamedList<NamedList<Object>> list = res.getCoreStatus();
      NamedList<Object> objectNamedList = list.getVal(0);
      String dir = (String) objectNamedList.get("instanceDir");
      if (new File(dir).exists())
        path = dir;
    }
    return path;
  }

  /**
   * Method to lists the collections
   *
   * @param url
   * @return
   * @throws SolrServerException
   * @throws IOException
   */
  public static ArrayList<HashMap<String, String>> list(String url) throws SolrServerException, IOException {
    // Returns one map per core with name, path, modified, doccount and size, where size is in
    // whole kilobytes. When Solr does not answer the URL the list is empty.
    SolrClient client = getSolrClient(url);
    ArrayList<HashMap<String, String>> cores = new ArrayList<HashMap<String, String>>();
    if (isSolrRunning(url)) {
      CoreAdminResponse res = CoreAdminRequest.Create.getStatus(null, client);
      NamedList<NamedList<Object>> list = res.getCoreStatus();
      Iterator<Map.Entry<String, NamedList<Object>>> iter = list.iterator();
      while (iter.hasNext()) {
        Map.Entry<String, NamedList<Object>> entry = iter.next();
        String key = entry.getKey();
        NamedList<Object> value = entry.getValue();
        SimpleOrderedMap<Object> o = (SimpleOrderedMap<Object>) value.get("index");
        // The index path is dataDir with "index" appended directly, so dataDir is expected to end
        // with a separator: "/x/data/" gives "/x/data/index".
        String directory = value.get("dataDir").toString() + "index";
        String lastModified = "";
        // A missing lastModified (for example on an empty index) is reported as the empty string.
        Object obj = o.get("lastModified");
        if (obj != null) {
          lastModified = obj.toString();
        }
        String doccount = Integer.toString(((Integer) o.get("numDocs")).intValue());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", key);
        map.put("path", directory);
        map.put("modified", lastModified);
        map.put("doccount", doccount);
        // Directory bytes are divided by 1024 with truncation, so 5000 bytes is reported as 4.
        map.put("size", Long.toString(Utils.getDirectorySize(new File(directory)) / 1024));
        cores.add(map);
      }
    }
    return cores;
  }

  /**
   * Method to return instance of HTML Parser
   *
   * @param file
   * @return
   */
  private static HTMLParser getHTMLParser(String file) {
    // Any exception from the HTMLParser constructor is swallowed and null is returned.
    HTMLParser parser = null;
    try {
      parser = new HTMLParser(file);
    } catch (Exception e) {
    }
    return parser;

  }

  /**
   * Parse RTF text
   * 
   * @param stream
   * @return
   * @throws IOException
   */
  private static String extractRTFText(InputStream stream) throws IOException {
    // Reads the stream with the Swing RTF editor kit into a styled document and returns all of its
    // text. A BadLocationException yields "". The stream is closed in every case, so callers hand
    // over ownership of it.
    try {
      RTFEditorKit rek = new RTFEditorKit();
      DefaultStyledDocument doc = new DefaultStyledDocument();
      rek.read(stream, doc, 0);
      return doc.getText(0, doc.getLength());
    } catch (BadLocationException e) {
      return "";
    } finally {
      stream.close();

    }
  }

  /**
   * Method to return text content
   *
   * @param parser
   * @return
   */
  private static String getHTMLTextContent(HTMLParser parser) {
    return parser.getText();
  }

  /**
   * Fills a document from the given body text
   *
   * @param doc
   *          SolrInputDocument
   * @param key
   * @param body
   * @param title
   * @param url
   * @param categoryData
   * @param categoryTreeData
   * @param languagesuffix
   * @param customFieldsData
   */
  private static long getSolrDocument(SolrInputDocument doc, String key, String body, String title, String url, String categoryData, String categoryTreeData, String languagesuffix, Map<String, String> customFieldsData, String fieldboost, String docboost) {

    // Builds a document from raw body text, as used by the body-list addDocument. The fieldboost
    // string has the form "field:boost,..."; when it is null the map is null and every field gets
    // a boost of 1.0.
    Map<String, Float> boostMap = getBoostMap(fieldboost);

    if (docboost != null) {
      // docboost must parse as a float; a NumberFormatException here is caught by the caller's
      // generic handler.
      doc.setDocumentBoost(Float.valueOf(docboost));
    }

    doc.addField(KEY, key, getDocBoost(KEY, boostMap));
    // For body documents, modified is the current time in milliseconds. File documents store a
    // DateTools string of the file's last-modified minute instead.
    doc.addField(MODIFIED, Calendar.getInstance().getTimeInMillis(), getDocBoost(MODIFIED, boostMap));
    // Here uid equals the key, while file documents use a hash of the canonical path; deleteKey
    // tries both forms for this reason.
    doc.addField(UID, key, getDocBoost(UID, boostMap));
    doc.addField(TITLE, title, getDocBoost(TITLE, boostMap));
    doc.addField(AUTHOR, "", getDocBoost(AUTHOR, boostMap));
    if (url.equalsIgnoreCase("")) {
      url = "/";
    }
    doc.addField(URL, url, getDocBoost(URL, boostMap));
    // The size field counts characters, while the return value counts bytes in the platform
    // default charset, so a body of "é" stores size 1 but can return 2.
    Long size = (long) body.length();
    doc.addField(SIZE, size, getDocBoost(SIZE, boostMap));
    // Body documents have no real type: the fixed mime value "Query" is also written into the
    // Keywords and Subject fields.
    String mimetype = "Query";
    doc.addField(MIME, mimetype, getDocBoost(MIME, boostMap));
    doc.addField(KEYWORDS, mimetype, getDocBoost(KEYWORDS, boostMap));

    doc.addField(SUBJECT, mimetype, getDocBoost(SUBJECT, boostMap));

    if (null != customFieldsData) {
      for (Map.Entry<String, String> customField : customFieldsData.entrySet()) {
        String k = customField.getKey().trim();
        String v = null == customField.getValue() ? null : customField.getValue().trim();
        // Date fields with a blank value are left out entirely rather than indexed as empty.
        if (k.endsWith(DATEEXTENSION) && v.trim().equals(""))
          continue;

        // A null value for a string field (suffix _s, in any case) is indexed as the empty string
        // instead.
        if ((null == v) && k.toLowerCase().endsWith("_s")) {
          v = "";
        }

        // Boolean fields (suffix _b) are converted with Cast._boolean so Solr receives a real
        // Boolean.
        if (k.endsWith("_b")) {
          doc.addField(k, Boolean.valueOf(Cast._boolean(v)), getDocBoost(k, boostMap));
        } else {
          doc.addField(k, v, getDocBoost(k, boostMap));
        }
      }

    }
    // A null or empty category produces no category fields; otherwise each comma-separated part
    // becomes one value, so "a,b" adds two.
    String[] catdatas = new String[0];
    if (categoryData != null && !categoryData.equalsIgnoreCase("")) {
      catdatas = categoryData.split(",");
    }

    for (String catdata : catdatas) {
      doc.addField(CATEGORY, catdata, getDocBoost(CATEGORY, boostMap));
    }

    if (categoryTreeData != null && !categoryTreeData.equalsIgnoreCase("")) {
      doc.addField(CATEGORYTREE, categoryTreeData, getDocBoost(CATEGORYTREE, boostMap));
    }
    // An empty language suffix indexes the body into contents_en; otherwise it goes to
    // contents_<suffix>, for example contents_de, without a field boost.
    if (languagesuffix.equalsIgnoreCase("")) {
      doc.addField("contents_en", body, getDocBoost("contents_en", boostMap));
    } else {
      doc.addField("contents_" + languagesuffix, body);

    }
    // The summary is the first 100 characters of the body; file documents use 300.
    int summarylength = Math.min(body.length(), 100);
    String summary = body.substring(0, summarylength);
    doc.addField(SUMMARY, summary, getDocBoost(SUMMARY, boostMap));
    // The byte count feeds the batch-size check in addDocument.
    return body.getBytes().length;
  }

  /**
   * Parses "title:2.0,summary:1.5" into {title=2.0, summary=1.5}. Field names are not trimmed, so
   * "title:2, summary:1" stores the key " summary". An entry with no colon, or whose value is not
   * a number, throws InvalidFieldBoostException carrying that field name.
   */
  private static Map<String, Float> getBoostMap(String fieldboost) {
    Map<String, Float> boostMap = new HashMap<String, Float>();

    // A null boost string gives a null map, which getDocBoost treats as "no boosts".
    if (null == fieldboost)
      return null;

    String[] split = fieldboost.split(",");
    for (String fboost : split) {
      String[] innersplit = fboost.split(":");
      String field = innersplit[0];
      try {
        if (innersplit.length < 2) {
          throw new InvalidFieldBoostException(field);

        } else {

          boostMap.put(field, Float.valueOf(innersplit[1].trim()));
        }

      } catch (NumberFormatException e) {
        throw new InvalidFieldBoostException(field);
      }

    }

    return boostMap;
  }

  /**
   * Returns the configured boost for the field, or 1.0 when the map is null or has no entry for
   * it.
   */
  private static float getDocBoost(String key, Map<String, Float> boostMap) {

    float boost = 1.0f;

    if (null != boostMap && boostMap.containsKey(key)) {
      boost = boostMap.get(key);
    }

    return boost;

  }

  /**
   * deletes the key based on uid
   *
   * @param client
   * @param key
   * @throws org.apache.solr.client.solrj.SolrServerException
   * @throws java.io.IOException
   */
  public static void deleteKey(SolrClient client, String key) throws SolrServerException, IOException {
    // Recomputes the uid that file indexing stores, the decimal hashCode of the canonical path,
    // and deletes by it. The canonical path depends on the current file system, so the key must
    // resolve to the same path it had at indexing time.
    File fname = VFSFileFactory.getFileObject(key);
    String uid = String.valueOf(fname.getCanonicalPath().hashCode());

    client.deleteById(uid);

    // when the key is not an existing file, it may have been stored as the id itself

    if (!fname.exists()) {
      client.deleteById(key);

    }

  }

  /**
   *
   * purges all the documents in a collection
   *
   * @param client
   * @throws SolrServerException
   * @throws IOException
   */
  public static void purgeCollection(SolrClient client) throws SolrServerException, IOException {
    // Deletes every document with the match-all query and commits, so the removal becomes visible
    // at once.
    client.deleteByQuery("*:*");
    client.commit();
  }

  /**
   *
   * returns the URL-encoded collection name
   */
  public static String fixURL(String name) {

    // URL-encodes the name; restartSolrCore and getSolrDocCount decode it again.
    return URLEncoder.encode(name);
  }

  /**
   *
   * optimizes and commits the collection of the given client
   *
   * @throws SolrServerException
   * @throws IOException
   */
  public static void optimizeCollection(SolrClient client) throws SolrServerException, IOException {

    // Optimizes the index, then commits.
    client.optimize();
    client.commit();

  }

  /**
   * Runs the Tika auto-detect parser over the whole file. It returns a map with mime, title,
   * author, Keywords, Subject and handler (the body text), plus content for archive types and
   * model for JPEG images. Missing values become "".
   */
  public static Map<String, String> getMetadata(File fname) throws IOException, SAXException, TikaException {
    Map<String, String> metadataMap = new HashMap<String, String>();
    Parser parser = new AutoDetectParser();
    ContentHandler handler = new BodyContentHandler();
    Metadata metadata = new Metadata();
    ParseContext context = new ParseContext();
    // Registering the parser in the context lets Tika parse embedded documents, such as archive
    // entries, with the same parser.
    context.set(Parser.class, parser);
    InputStream stream = VFSFileFactory.getInputStream(fname);
    stream = new BufferedInputStream(stream);
    try {
      // The stream is closed in the finally block, so it is released even when parsing throws.
      parser.parse(stream, handler, metadata, context);
    } finally {
      stream.close();
    }
    String mime = metadata.get("Content-Type");
    metadataMap.put(MIME, mime);
    metadataMap.put(TITLE, (metadata.get("title") != null ? metadata.get("title") : ""));
    metadataMap.put(AUTHOR, (metadata.get("Author") != null ? metadata.get("Author") : ""));
    metadataMap.put(KEYWORDS, (metadata.get("Keywords") != null ? metadata.get("Keywords") : ""));
    metadataMap.put(SUBJECT, (metadata.get("subject") != null ? metadata.get("subject") : ""));
    String content = handler.toString();
    metadataMap.put("handler", (content != null ? content : ""));
    // For archive types the body text is also stored under content, which is the key the
    // file-document builder reads for these types.
    if ("application/zip".equalsIgnoreCase(mime) || "application/x-bzip".equalsIgnoreCase(mime) || "application/x-gzip".equalsIgnoreCase(mime) || "application/x-tar".equalsIgnoreCase(mime))
      metadataMap.put("content", handler.toString());
    if ("image/jpeg".equalsIgnoreCase(mime)) {
      // For JPEG images the camera model is kept, so the builder can add it to the indexed text.
      metadataMap.put("model", metadata.get("Model") != null ? metadata.get("Model") : "");
    }
    return metadataMap;
  }

  /**
   * deletes the Solr core
   *
   * @param client
   * @param corename
   */
  public static void deleteCore(SolrClient client, String corename) {
    try {
      // Unloads the core; both checked failures are wrapped in UnableToDeleteCoreException
      // carrying the core name.
      CoreAdminRequest.Create.unloadCore(corename, client);
    } catch (IOException e) {
      throw new UnableToDeleteCoreException(corename, e);
    } catch (SolrServerException e) {
      throw new UnableToDeleteCoreException(corename, e);
    }

  }

  /**
   *
   * returns mime type for the specified file using mime-types file
   *
   * @param fname
   *          File
   * @return String
   * @throws IOException
   */
  private static String getMimeType(File fname) throws IOException {
    // Fallback type lookup through Tika's MimeTypes. A MimeTypeException or a null result gives
    // the empty string.
    MimeTypes types = new MimeTypes();
    MimeType type = null;
    try {
      type = types.getMimeType(fname);
    } catch (MimeTypeException e) {

    }
    if (null != type)
      return type.getName();

    return "";

  }

  /**
   * Parse the given file and generate a document
   *
   * @param doc
   *          SolrInputDocument
   * @param fname
   *          File
   * @param url
   * @param title
   * @param key
   * @param categoryData
   * @param languagesuffix
   * @param customFieldsData
   */
  private static long getSolrDocument(SolrInputDocument doc, File fname, String url, String title, String key, String categoryData, String categoryTreeData, String languagesuffix, Map<String, String> customFieldsData, String fieldboost,
                                      String docboost) throws IOException, SAXException, TikaException {
    // Keeps the caller's title, since title is overwritten by the extracted one and the caller's
    // value is the first fallback when extraction yields none.
    String saveTitle = title;
    String mimetype = "", author = "", contents = "", keywords = "", subject = "";
    String name = fname.getName().toLowerCase();
    String summary = "";
    boolean htmlparsed = false;
    Map<String, String> metadata = new HashMap<String, String>();
    // The extractor is chosen by the lower-cased file name, so "Report.PDF" takes the PDF branch.
    // HTML-like names use HTMLParser, PDFs use PDFDocOperation, Office formats use the MSDocument
    // readers, RTF uses the Swing reader and anything else goes through Tika.
    if (isHTMLParserReq(name)) {
      htmlparsed = true;
      HTMLParser parser = getHTMLParser(fname.getAbsolutePath());
      contents = getHTMLTextContent(parser);
      // A failure reading title or summary is ignored, leaving the caller's title and an empty
      // summary.
      try {
        title = parser.getTitle();
        summary = parser.getSummary();
      } catch (Exception e) {
        // ignore..
      }
      // HTML-like files get a type guessed from the file name, not from their content.
      mimetype = MimeTypeUtils.guessMimeType(fname.getName());
    } else if (name.endsWith(".pdf")) {
      PDFDocOperation pdfOperation = new PDFDocOperation();
      Struct info = pdfOperation.getInfo(fname.getCanonicalPath(), "", false);
      title = (String) info.get("Title");
      author = (String) info.get("Author");
      subject = (String) info.get(SUBJECT);
      keywords = (String) info.get(KEYWORDS);
      // Extracts the full text of the PDF as one UTF-8 string; the document properties above
      // supply title, author, subject and keywords.
      contents = pdfOperation.extractText(fname.getCanonicalPath(), "", null, "STRING", false, true, true, "UTF-8");
      mimetype = "application/pdf";
    } else if (name.endsWith(".doc")) {
      metadata = MSDocument.readDoc(fname);
    } else if (name.endsWith(".docx")) {
      metadata = MSDocument.readDocx(fname);
    } else if (name.endsWith(".xls")) {
      metadata = MSDocument.readXLS(fname);
    } else if (name.endsWith(".xlsx")) {
      metadata = MSDocument.readXLSX(fname);
    } else if (name.endsWith(".ppt")) {
      metadata = MSDocument.readPPT(fname);
    } else if (name.endsWith(".pptx")) {
      metadata = MSDocument.readPPTX(fname);
    } else if (name.endsWith(".rtf")) {
      contents = extractRTFText(new FileInputStream(fname));
    } else {
      // For Tika-parsed files the body text normally comes from the handler. Archives use the
      // content entry instead, and JPEG text has the camera model appended after a space. The
      // result is written back under content so that the shared block below reads it.
      metadata = getMetadata(fname);
      contents = metadata.get("handler");
      mimetype = metadata.get(MIME);
      if ("application/zip".equalsIgnoreCase(mimetype) || "application/x-bzip".equalsIgnoreCase(mimetype) || "application/x-gzip".equalsIgnoreCase(mimetype) || "application/x-tar".equalsIgnoreCase(mimetype))
        contents = metadata.get("content");
      if ("image/jpeg".equalsIgnoreCase(mimetype)) {
        contents = ((contents.equalsIgnoreCase("")) ? contents : contents + " ");
        contents = contents + metadata.get("model");
      }
      metadata.put("content", contents);
    }

    // Every branch except HTML, RTF and PDF takes its fields from the metadata map. The Office
    // readers and getMetadata must therefore supply content, title, author, mime, Subject and
    // Keywords under these keys.
    if (!isHTMLParserReq(name) && !name.endsWith(".rtf") && !name.endsWith(".pdf")) {
      contents = metadata.get("content");
      title = metadata.get("title");
      author = metadata.get("author");
      mimetype = metadata.get(MIME);
      subject = metadata.get(SUBJECT);
      keywords = metadata.get(KEYWORDS);
    }

    // The original-case file name is used from here on as the fallback for title, key and URL.
    name = fname.getName();

    // No extracted text makes the file unindexable; callers catch this, log it and skip the file
    // or abort, depending on throwonerror.
    if (null == contents) {
      throw new InvalidFileException(name);

    }
    if (!htmlparsed) {
      // Non-HTML files get the first 300 characters of the text as their summary; HTML files keep
      // the parser's summary.
      int summarylength = Math.min(contents.length(), 300);
      summary = contents.substring(0, summarylength);
    }
    // Title precedence is the extracted title, then the caller's title, then the file name. An
    // empty extracted title with an empty caller title gives, for example, "report.pdf".
    if (title.equalsIgnoreCase("")) {
      if ((saveTitle != null) && (!saveTitle.equalsIgnoreCase(""))) {
        title = saveTitle;
      } else {
        title = name;
      }
    }
    if (key.equalsIgnoreCase("")) {
      key = name;
    }

    Map<String, Float> boostMap = getBoostMap(fieldboost);

    if (docboost != null) {
      doc.setDocumentBoost(Float.valueOf(docboost));
    }

    doc.addField(KEY, key, getDocBoost(KEY, boostMap));
    // Stored as a Lucene DateTools string at minute resolution (yyyyMMddHHmm in GMT) of the file's
    // last-modified time.
    doc.addField(MODIFIED, DateTools.timeToString(fname.lastModified(), DateTools.Resolution.MINUTE), getDocBoost(MODIFIED, boostMap));
    // The uid is the decimal hashCode of the canonical path; deleteKey recomputes it the same way,
    // so the two must stay in step.
    String uid = String.valueOf(fname.getCanonicalPath().hashCode());
    doc.addField(UID, uid, getDocBoost(UID, boostMap));
    doc.addField(TITLE, title, getDocBoost(TITLE, boostMap));
    doc.addField(SUMMARY, summary.trim(), getDocBoost(SUMMARY, boostMap));
    doc.addField(SUBJECT, subject.trim(), getDocBoost(SUBJECT, boostMap));
    doc.addField(KEYWORDS, keywords, getDocBoost(KEYWORDS, boostMap));

    // An empty URL becomes "/" followed by the file name.
    if (url.equalsIgnoreCase(""))
      url = ("/" + name);
    doc.addField(AUTHOR, author, getDocBoost(AUTHOR, boostMap));
    doc.addField(URL, url, getDocBoost(URL, boostMap));
    Long size = fname.length();
    doc.addField(SIZE, size, getDocBoost(SIZE, boostMap));

    // When the extractor found no type, the Tika name-based lookup is tried; it may still give "".
    if ((mimetype == null) || (mimetype.equalsIgnoreCase(""))) {
      mimetype = getMimeType(fname);
    }
    doc.addField(MIME, mimetype, getDocBoost(MIME, boostMap));

    // categoryData is split without a null check, so the callers must pass a non-null string. An
    // empty string yields one empty category value.
    String[] catdatas = categoryData.split(",");

    for (String catdata : catdatas) {
      doc.addField(CATEGORY, catdata, getDocBoost(CATEGORY, boostMap));
    }

    // categoryTreeData must also be non-null here; an empty string adds no tree field.
    if (!categoryTreeData.equalsIgnoreCase("")) {
      doc.addField(CATEGORYTREE, categoryTreeData, getDocBoost(CATEGORYTREE, boostMap));
    }
    if (languagesuffix.equalsIgnoreCase("")) {
      doc.addField("contents_en", contents, getDocBoost("contents_en", boostMap));
    } else {
      doc.addField("contents_" + languagesuffix, contents, getDocBoost(KEY, boostMap));
    }
    // Custom fields are added last and use the same boost map.
    addCustomFields(doc, customFieldsData, boostMap);

    // Returns the byte length of the extracted text, not of the file, for the batch-size check.
    return contents.getBytes().length;
  }

  /**
   * Adds custom fields to a file document. Every value is trimmed, so the map is expected to hold
   * no null values. Blank date fields are skipped and boolean fields become Booleans.
   */
  private static void addCustomFields(SolrInputDocument doc, Map<String, String> customFieldsData, Map<String, Float> boostMap) {
    if (null != customFieldsData) {
      for (Map.Entry<String, String> customField : customFieldsData.entrySet()) {
        String k = customField.getKey().trim();
        String v = customField.getValue().trim();

        if (k.endsWith(DATEEXTENSION) && v.trim().equals(""))
          continue;

        if (k.endsWith("_b")) {

          doc.addField(k, Boolean.valueOf(Cast._boolean(v)), getDocBoost(k, boostMap));
        } else {
          doc.addField(k, v, getDocBoost(k, boostMap));
        }
      }

    }
  }

  private static boolean isHTMLParserReq(String name) {
    // The name passed in is already lower-cased, so the extension tests are case-insensitive.
    return (name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".cfm") || name.endsWith(".htm") || name.endsWith(".cfc"));
  }

  /**
   * Indexes a list of maps, each giving title, url, body, key, fieldboost, docboost, category,
   * categorytree, suffix and customFieldsData. Documents collect in a batch, which is sent
   * whenever autocommit is on and the accumulated bytes reach the buffer size. The rest is sent at
   * the end.
   */
  public static Struct addDocument(SolrClient client, ArrayList<HashMap> files, boolean autocommit, boolean throwonerror) {

    ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
    int doccount = 0;
    Long size = 0L;

    Struct struct = new Struct();
    Struct errorstruct = new Struct();

    String languagesuffix, key;
    for (HashMap m : files) {

      String title = (String) m.get(TITLE);
      String url = (String) m.get(URL);
      String body = (String) m.get("body");
      key = (String) m.get(KEY);
      String fieldboost = (String) m.get(FIELDBOOST);
      String docboost = (String) m.get(DOCBOOST);
      String categoryData = (String) m.get(CATEGORY);
      String categoryTreeData = (String) m.get(CATEGORYTREE);
      languagesuffix = (String) m.get("suffix");

      Map<String, String> customFieldsData = (Map<String, String>) m.get("customFieldsData");

      if (languagesuffix == null) {
        languagesuffix = "";
      }
      SolrInputDocument doc;
      try {
        doc = new SolrInputDocument();
        long s = getSolrDocument(doc, key, body, title, url, categoryData, categoryTreeData, languagesuffix, customFieldsData, fieldboost, docboost);
        size = size + s;
      } catch (InvalidFieldBoostException e) {
        errorstruct.put(key, e.toString());
        throw e;
      } catch (Exception e) {
        // Other failures are recorded under the item's key. With throwonerror the call stops;
        // otherwise the document is dropped and the loop continues.
        errorstruct.put(key, e.toString());

        if (throwonerror) {
          throw new IndexingFailedException(key, e);
        }

        doc = null;

      }

      // The size check runs before the current document joins the batch. With a 1 MB buffer and
      // two 600 KB bodies, the second pushes size to 1.2 MB, so only the first is sent. Size then
      // resets to 0 and the second starts the next batch with its bytes not counted.
      if ((autocommit) && (size >= getSolrBufferSizeInBytes())) {
        commitToServer(docs, client, autocommit);
        doccount += docs.size();
        docs.clear();
        size = 0L;
      }
      if (doc != null) {
        docs.add(doc);
      }
    }
    // Remaining documents are sent at the end; when autocommit is off the request carries no
    // commit action.
    if (docs.size() != 0) {
      commitToServer(docs, client, autocommit);
      doccount += docs.size();
    }

    struct.put(DOCCOUNT, doccount);
    struct.put(ERRORS, errorstruct);
    return struct;

  }

  private static ArrayList getFiles(File dir, String extensions, boolean recurse) {
    // ExtensionMatcher fills the list with the files under dir whose extensions match, descending
    // into subfolders only when recurse is true.
    ExtensionMatcher matcher = new ExtensionMatcher(extensions);
    ArrayList fileList = new ArrayList();
    matcher.getFiles(fileList, dir, recurse);
    return fileList;

  }

  /**
   * Rebuilds the file path from the prefix and the relative path, using the separator style of the
   * prefix. For example, prefix "C:\root" with "a\b.txt" gives "C:\root\a\b.txt", and prefix
   * "/web" gives "/web/a/b.txt". A null or empty prefix returns filename unchanged.
   */
  private static String processPrefix(String relativePath, String filename, String prefix) {
    /*
     * rewrites the file path using the prefix attribute
     */
    if ((prefix != null) && (prefix.length() > 0)) {
      if (!(prefix.endsWith("\\") || prefix.endsWith("/"))) {
        filename = prefix + '/' + relativePath;
      } else
        filename = prefix + relativePath;

      if (prefix.indexOf('\\') != -1) {
        filename = filename.replace('/', '\\');
      } else
        filename = filename.replace('\\', '/');
    }
    return filename;
  }

  /**
   * Indexes directories named by a query column. For each row, every matching file is indexed with
   * URL urlData/relativePath and key equal to the prefixed path. The row's category tree is
   * extended by the file's relative folder.
   */
  public static Struct addDocument(SolrClient client, QueryTable queryTable, String key, String title, String urlpath, String category, String categoryTree, String extensions, String prefix, boolean recurse, String languagesuffix,
                                   Map<String, String> customFields, final String fieldboost, String docboost, final boolean autocommit) {

    QueryVector queryVector = new QueryVector(queryTable);
    int rowCount = queryTable.getRowCount();
    // Finds the column index for the key attribute once; rows are read by this index below.
    int keyIndex = IndexTag.findKey(queryTable, key);
    ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
    ArrayList fileList = new ArrayList();
    int doccount = 0;
    Long size = 0L;

    Struct struct = new Struct();
    Struct errorstruct = new Struct();

    if (languagesuffix == null) {
      languagesuffix = "";
    }
    // Query rows are numbered from 1.
    for (int row = 1; row <= rowCount; row++) {

      String keyData = queryVector.getData(row, keyIndex);
      String titleData = IndexTag.getIndexData(queryVector, title, row);
      String urlData = IndexTag.getIndexData(queryVector, urlpath, row);
      String categoryData = IndexTag.getIndexData(queryVector, category, row);
      String categoryTreeData = IndexTag.getIndexData(queryVector, categoryTree, row);

      File dir = new File(keyData);
      SolrInputDocument doc = null;

      // A key value that is not a directory ends the whole call, and documents gathered so far are
      // not sent.
      if (!Utils.isDirectory(dir))
        throw new IndexTag.KeyIsNotDirectoryException(keyData);
      fileList.clear();
      fileList = getFiles(dir, extensions, recurse);
      for (int listIndex = 0; listIndex < fileList.size(); listIndex++) {
        String filename = ((File) fileList.get(listIndex)).getPath();
        // Assumes every listed file path starts with keyData followed by one separator character.
        // That separator is skipped, unless keyData already ends with it.
        int keyLength = (keyData.endsWith("/") || keyData.endsWith("\\")) ? keyData.length() : keyData.length() + 1;
        // For example, keyData "/data" and file "/data/sub/a.txt" give a key length of 6 and
        // relativePath "sub/a.txt".
        String relativePath = filename.substring(keyLength);
        filename = processPrefix(relativePath, filename, prefix);
        if (relativePath.indexOf('\\') != -1)
          relativePath = relativePath.replace('\\', '/');
        String fileUrl = urlData + '/' + relativePath;
        String treePath = "";

        // The tree path is the row's tree value plus the file's folder: tree "docs" and
        // "sub/a.txt" give "docs/sub", while a file at the top of the directory keeps "docs".
        if ((categoryTreeData != null) && (categoryTreeData.length() > 0)) {
          treePath = categoryTreeData;
          int lastslash = relativePath.lastIndexOf(47);
          if (lastslash != -1) {
            if (treePath.charAt(treePath.length() - 1) != '/')
              treePath += "/";
            treePath += relativePath.substring(0, lastslash);
          }
        }
        File fname = VFSFileFactory.getFileObject(filename);
        try {
          doc = new SolrInputDocument();
          // The customFields map is passed as it is, so its values are indexed literally rather
          // than read from the row.
          long s = getSolrDocument(doc, fname, fileUrl, titleData, filename, categoryData, treePath, languagesuffix, customFields, fieldboost, docboost);
          size = size + s;
        } catch (Exception e) {
          CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname.getPath(), e.getMessage()));
          doc = null;
          // Errors are stored under the key attribute value rather than per file, so each failure
          // replaces the previous entry.
          errorstruct.put(key, e.toString());
        }
        // Same flush rule as the body-list variant: only with autocommit, and before the current
        // document is added.
        if ((autocommit) && (size >= getSolrBufferSizeInBytes())) {
          commitToServer(docs, client, autocommit);
          doccount += docs.size();
          docs.clear();
          size = 0L;
        }
        if (doc != null) {
          docs.add(doc);
        }
      }
    }
    if (docs.size() != 0) {
      commitToServer(docs, client, autocommit);
      doccount += docs.size();
    }
    struct.put(DOCCOUNT, doccount);
    struct.put(ERRORS, errorstruct);
    return struct;

  }

  /**
   * For each custom field, maps its name to the row's value for the configured column expression.
   * Non-empty values of date fields are converted by formatDate, which returns the input unchanged
   * when it cannot parse it.
   */
  public static Map<String, String> getCustomFieldsData(Map<String, String> customFields, int row, QueryVector queryVector) {
    Map<String, String> customFieldsData = new HashMap<String, String>();

    for (Map.Entry<String, String> customField : customFields.entrySet()) {
      String data = IndexTag.getIndexData(queryVector, customField.getValue(), row);
      if (customField.getKey().endsWith(DATEEXTENSION) && !"".equals(data)) {
        data = formatDate(data);
      }
      customFieldsData.put(customField.getKey(), data);
    }
    return customFieldsData;
  }

  /**
   * Indexes one file per query row, where the key column holds the file path. The URL comes from
   * IndexTag.formatUrlpath, and custom field values are read from the same row.
   */
  public static Struct addDocument(SolrClient client, QueryTable queryTable, String key, String title, String urlpath, String category, String categoryTree, String languagesuffix, Map<String, String> customFields, String fieldboost, String docboost,
                                   boolean autocommit) {

    QueryVector queryVector = new QueryVector(queryTable);
    int rowCount = queryTable.getRowCount();
    int keyIndex = IndexTag.findKey(queryTable, key);

    ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
    int doccount = 0;
    Long size = 0L;

    Struct struct = new Struct();
    Struct errorstruct = new Struct();

    if (languagesuffix == null) {
      languagesuffix = "";
    }

    for (int row = 1; row <= rowCount; row++) {

      String keyData = queryVector.getData(row, keyIndex);
      String titleData = IndexTag.getIndexData(queryVector, title, row);
      String urlData = IndexTag.getIndexData(queryVector, urlpath, row);
      String categoryData = IndexTag.getIndexData(queryVector, category, row);
      String categoryTreeData = IndexTag.getIndexData(queryVector, categoryTree, row);

      // Custom field values are resolved per row here, unlike the directory variant, which passes
      // the map unchanged.
      Map<String, String> customFieldsData = getCustomFieldsData(customFields, row, queryVector);

      urlData = IndexTag.formatUrlpath(urlData, keyData);

      File fname = VFSFileFactory.getFileObject(keyData);
      SolrInputDocument doc = null;
      try {
        doc = new SolrInputDocument();
        long s = getSolrDocument(doc, fname, urlData, titleData, keyData, categoryData, categoryTreeData, languagesuffix, customFieldsData, fieldboost, docboost);
        size = size + s;
      } catch (Exception e) {
        // Failures are logged and recorded under the key attribute value; the row is skipped and
        // the loop continues.
        CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname.getPath(), e.getMessage()));
        doc = null;
        errorstruct.put(key, e.toString());
      }
      // Unlike the other variants this flush does not depend on autocommit. Full batches are
      // always sent, and autocommit only decides whether each request also commits.
      if (size >= getSolrBufferSizeInBytes()) {
        commitToServer(docs, client, autocommit);
        doccount += docs.size();
        docs.clear();
        size = 0L;
      }
      if (doc != null) {
        docs.add(doc);
      }
    }

    if (docs.size() != 0) {
      commitToServer(docs, client, autocommit);
      doccount += docs.size();
    }

    struct.put(DOCCOUNT, doccount);
    struct.put(ERRORS, errorstruct);
    return struct;

  }

  /**
   * Indexes an explicit list of files. When basepath is a directory, each URL is url plus the
   * file's path relative to basepath with forward slashes; when basepath is a single file, url is
   * used unchanged. Each file's path is its key.
   */
  public static Struct addDocument(SolrClient client, String basepath, ArrayList<File> files, String url, String title, String categoryData, String categoryTreeData, String languagesuffix, Map<String, String> customFields, final String fieldboost,
                                   String docboost, boolean commit, boolean throwonerror) {

    ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
    int doccount = 0;
    Long size = 0L;
    Struct struct = new Struct();
    Struct errorstruct = new Struct();

    if (languagesuffix == null) {
      languagesuffix = "";
    }
    for (File fname : files) {
      SolrInputDocument doc = null;

      try {
        doc = new SolrInputDocument();
        String relativePath = fname.getAbsolutePath();
        boolean directory = new File(basepath).isDirectory();
        String fileUrl;
        if (directory) {
          // basepath "/data" with file "/data/sub/a.txt" gives "/sub/a.txt", which starts with
          // "/", so the URL is url+"/sub/a.txt". basepath "/data/" gives "sub/a.txt" and a slash
          // is inserted.
          relativePath = fname.getAbsolutePath().substring(basepath.length());
          if (relativePath.indexOf('\\') != -1) {
            relativePath = relativePath.replace('\\', '/');
          }
          if (relativePath.startsWith("/")) {
            fileUrl = url + relativePath;
          } else {
            fileUrl = url + '/' + relativePath;
          }
        } else {
          fileUrl = url;
        }
        String treePath = categoryTreeData;
        // Tree "docs" with "/sub/a.txt" or "sub/a.txt" both yield "docs/sub", and "/a.txt" keeps
        // "docs". categoryTreeData must be non-null because its length is read.
        if ((categoryTreeData.length() > 0) && directory) {

          int lastslash = relativePath.lastIndexOf('/');
          if (lastslash != -1) {
            if ((treePath.charAt(treePath.length() - 1) != '/') && !relativePath.startsWith("/"))
              treePath += "/";
            treePath += relativePath.substring(0, lastslash);
          }
        }
        long s = getSolrDocument(doc, fname, fileUrl, title, fname.getPath(), categoryData, treePath, languagesuffix, customFields, fieldboost, docboost);
        size = size + s;
      } catch (InvalidFieldBoostException e) {
        // A bad field boost is always rethrown, ending the call without sending pending documents.
        throw e;
      } catch (Exception e) {
        CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname.getPath(), e.getMessage()));
        doc = null;

        if (throwonerror) {
          throw new IndexingFailedException(fname.getAbsolutePath(), e);
        }
        // Errors are keyed by the File object, unlike the other variants, which use string keys.
        errorstruct.put(fname, e.toString());
      }
      // Full batches are flushed only when commit is true; otherwise everything is sent in one
      // request at the end.
      if ((commit) && (size >= getSolrBufferSizeInBytes())) {
        commitToServer(docs, client, commit);
        doccount += docs.size();
        docs.clear();
        size = 0L;
      }
      if (doc != null) {
        docs.add(doc);
      }
    }
    if (docs.size() != 0) {
      commitToServer(docs, client, commit);
      doccount += docs.size();
    }

    struct.put(DOCCOUNT, doccount);
    struct.put(ERRORS, errorstruct);
    return struct;

  }

  /**
   * Sends every document in one update request. With autocommit the request also commits, with
   * waitFlush and waitSearcher false so it returns without waiting for a new searcher. Solr errors
   * are sorted by message text: field-creation failures become
   * IndexInvalidAttributevalueException, unknown fields become IndexInvalidAttributeException and
   * anything else becomes IndexProblemException. An empty list sends nothing.
   */
  public static void commitToServer(ArrayList<SolrInputDocument> docs, SolrClient client, boolean autocommit) {
    if (docs.size() > 0) {
      try {
        //
        // Add the solr document
        //
        UpdateRequest req = new UpdateRequest();
        if (autocommit) {
          req.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false);
        }
        req.add(docs);
        req.process(client);
      } catch (SolrServerException e) {
        throw new IndexTag.IndexProblemException(e);
      } catch (IOException e) {
        throw new IndexTag.IndexProblemException(e);
      } catch (SolrException e) {
        String message = e.getMessage();
        if (message.contains("Error_while_creating_field") || message.contains("Error while creating field") || message.contains("Error adding field")) {
          throw new IndexTag.IndexInvalidAttributevalueException(e);
        } else if (message.contains("ERRORunknown_field") || message.contains("unknown field")) {
          throw new IndexTag.IndexInvalidAttributeException(e);
        }
        throw new IndexTag.IndexProblemException(e);
      }
    }
  }

  /**
   * This method checks whether given collection is a solr collection or not.
   *
   * @param url
   * @param collection
   * @return
   */
  public static boolean isSolrCore(String url, String collection) {
    // Compares core names case-insensitively. Any failure while listing the cores counts as "not a
    // core".
    boolean result = false;
    ArrayList<String> cores = null;

    try {
      cores = getCoreNames(url);
    } catch (Exception e) {
      result = false;
    }
    if (cores != null) {
      for (String name : cores) {
        if (name.equalsIgnoreCase(collection)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Method to update the core-alias name
   *
   * @param url
   * @param corename
   * @param newname
   */
  public static void renameSolrAlias(String url, String corename, String newname) {
    // The new name is lower-cased and passed to Utils.checkCollectionExists before the rename. Any
    // rename failure becomes UnableToCreateAliasException with both names.
    newname = newname.toLowerCase();
    Utils.checkCollectionExists(newname);
    SolrClient client = getSolrClient(url);
    if (client != null) {
      try {
        CoreAdminRequest.Create.renameCore(corename, newname, client);

      } catch (Exception e) {
        throw new UnableToCreateAliasException(corename, newname, e);

      }
    }
  }

  /**
   * method to create solr core
   *
   * @param url
   * @param solrhome
   * @param collection
   * @param path
   */
  public static void createSolrCore(String url, String solrhome, String collection, String path) {
    SolrClient client = getSolrClient(url);
    String templatedir = solrhome + "/template";
    if (client != null) {
      try {
        //
        // Convert windows paths to Solr compatible paths
        //
        String collectionPath = path.replaceAll("\\\\", "/");
        // The template folder is the new core's config set.
        CoreAdminRequest.Create create = new CoreAdminRequest.Create();
        create.setCoreName(collection);
        create.setInstanceDir(collectionPath);
        create.setConfigSet(templatedir);
        create.process(client);

      } catch (Exception e) {
        throw new Utils.UnableToCreateSolrCollectionException(collection, e);
      }
    }
  }

  public static SolrClient getSolrClient(String url) {
    return _getSolrClient(url, null);
  }

  public static SolrClient getSolrClient(String url, String corename) {
    return _getSolrClient(url, corename);
  }

  public static SolrClient _getSolrClient(String url, String corename) {
    SolrClient solr_client = null;
    HttpClient client = null;
    try {
      client = getHttpClient();
    } catch (Exception e) {
      // bypass if exception occurs

    }
    if (null != corename) {
      url += "/" + corename;
    }
    if (null != client) {
      solr_client = new HttpSolrClient(url, client);
    } else {
      solr_client = new HttpSolrClient(url);// defaultclient
    }

    ((HttpSolrClient) solr_client).setParser(new XMLResponseParser());
    return solr_client;
  }

  /**
   * Returns null when the credentials cannot be read or when the username or decrypted password is
   * blank. Otherwise it returns a client with basic credentials for any host, port, realm and
   * scheme.
   */
  private static HttpClient getHttpClient() {
    Map<String, String> credentials = null;
    try {
      credentials = getSolrCredentials();
    } catch (Exception e) {
      return null;
    }

    String password = decryptPassword(credentials.get(PASSWORD));
    if (null != credentials && stringNullCheck(credentials.get(USERNAME)) && stringNullCheck(password)) {
      AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1, null, null);

      CredentialsProvider credsProvider = new BasicCredentialsProvider();
      credsProvider.setCredentials(authScope, new UsernamePasswordCredentials(credentials.get(USERNAME), password));
      return HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

    } else {

      return null;
    }
  }

  /**
   * Null or empty stored passwords are returned as they are; others are decrypted with the static
   * seed.
   */
  private static String decryptPassword(String key) {
    if (key != null && key.length() > 0) {
      return PasswordUtils.decryptPassword(key, seed);
    }
    return key;
  }

  /**
   * Picks the plain or HTTPS base URL from the service's HTTPS flag and returns a client bound to
   * the given core.
   */
  public static SolrClient getHttpsSolrClient(String corename) {

    SolrService service = ServiceFactory.getSolrService();
    boolean isHttpsRequired = Boolean.valueOf(service.getHttpsenabled());
    if (!isHttpsRequired) {
      return getSolrClient(getSolrURL(service), corename);
    } else {
      return getSolrClient(getHttpsSolrURL(service), corename);

    }

  }

  private static Map<String, String> getSolrCredentials() throws Exception {
    SolrService service = ServiceFactory.getSolrService();
    return service.getCredentials();

  }

  /**
   * Any HTTP response, including error statuses, counts as running. Only an IOException, such as a
   * refused connection, gives false.
   */
  public static boolean isSolrRunning(String urlstr) {
    boolean running = false;
    HttpURLConnection conn = null;
    try {

      HttpClient client = new DefaultHttpClient();
      HttpGet method = new HttpGet(urlstr);
      client.execute(method);
      running = true;

    } catch (IOException e) {
      running = false;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

    return running;

  }

  /**
   * this method returns the facet value
   *
   * @param s
   * @param field
   * @param facetmap
   */
  public static String getFacetValue(SolrDocument s, String field, HashMap<String, Long> facetmap) {
    // A single-valued field is returned as it is, with no count. A multi-valued field is joined
    // with commas, and each value found in facetmap gets its count: ["a","b"] with a=3 gives
    // "a(3),b".
    String category = "";
    Object categoryobj = s.getFieldValue(field);
    long count = 0;
    if (categoryobj != null) {
      if (!(categoryobj instanceof ArrayList)) {
        return (String) categoryobj;
      }
      ArrayList<String> categorylist = (ArrayList<String>) categoryobj;
      for (int i = 0; i < categorylist.size() - 1; i++) {

        String catname = categorylist.get(i);
        if (facetmap.containsKey(catname)) {
          count = facetmap.get(catname).longValue();

          category += (catname + "(" + count + ")" + ",");

        } else {
          category += catname + ",";
        }
      }
      String catname = categorylist.get(categorylist.size() - 1);
      if (facetmap.containsKey(catname)) {

        count = facetmap.get(catname).longValue();
        category += catname + "(" + count + ")";

      } else {
        category += catname;

      }
    }
    return category;
  }

  /**
   * Runs the query and times it in milliseconds. Returns EXECUTION_TIME, RESULT (one map per hit),
   * SUGGESTMAP and NUMFOUND. When the response has no result list, the still-empty map is
   * returned.
   */
  private static Map<String, Object> formatSearchResult(SolrClient client, SolrQuery query, String url, String collection, boolean highlight, int passages, boolean facet, List<String> sortFields, String searchColList, int totalcollectioncount) {

    ArrayList<Map> results = new ArrayList<Map>();
    Map<String, Object> retval = new LinkedHashMap<String, Object>();

    Map<String, String> suggMap = null;
    Long numfound = 0L;
    long start = 0l, end = 0l;

    try {
      start = System.currentTimeMillis();
      QueryResponse rsp = client.query(query);
      end = System.currentTimeMillis();
      Map<String, Map<String, List<String>>> m = null;

      if (highlight)
        m = rsp.getHighlighting();
      SolrDocumentList docs = rsp.getResults();

      if (docs == null) {
        return retval;
      }

      numfound = docs.getNumFound();

      Iterator<SolrDocument> iter = docs.listIterator();

      HashMap<String, Long> facetmap = new HashMap<String, Long>();
      if (facet)
        facetmap = getFacetMap(rsp);

      while (iter.hasNext()) {

        SolrDocument s = iter.next();

        // Solr keys the highlighting map by the schema's unique key, so this lookup assumes uid
        // holds that value.
        String uid = (String) s.getFieldValue(UID);

        String context = "";
        if (highlight && m != null && m.get(uid).size() != 0) {
          Map<String, List<String>> map = m.get(uid);

          // Snippets from contents replace those from summary when both are present; at most
          // passages snippets are joined.
          if (map.containsKey(SUMMARY)) {
            context = listToString(map.get(SUMMARY), passages);
          }
          if (map.containsKey("contents")) {
            context = listToString(map.get("contents"), passages);
          }
        }

        String mime = (String) s.getFieldValue(MIME);
        if (null == mime) {
          mime = "DIH";// for DIH
        }
        String category = "";
        String categorytree = "";

        // With faceting, category values carry their facet counts; otherwise multi-valued fields
        // are simply joined with commas.
        if (facet) {
          category = getFacetValue(s, CATEGORY, facetmap);
          categorytree = getFacetValue(s, CATEGORYTREE, facetmap);

        } else {
          category = "";
          categorytree = "";
          Object fieldObj = s.getFieldValue(CATEGORY);

          if (fieldObj != null) {

            if (fieldObj instanceof List) {
              category = listToCommaString(((List) fieldObj));

            } else if (fieldObj instanceof String) {
              category = (String) fieldObj;
            }
          }

          fieldObj = s.getFieldValue(CATEGORYTREE);

          if (fieldObj != null) {

            if (fieldObj instanceof List) {
              categorytree = listToCommaString(((List) fieldObj));

            } else if (fieldObj instanceof String) {
              categorytree = (String) fieldObj;
            }
          }

        }

        Map<String, String> tmpMap = new LinkedHashMap<String, String>();
        Collection<String> fieldnames = s.getFieldNames();
        // Each returned field that is not excluded is copied under its upper-case name.
        // Multi-valued fields appear in list form, such as "[a, b]".
        for (String fieldname : fieldnames) {
          if (isFieldRequired(fieldname.toLowerCase().trim()))
            tmpMap.put(fieldname.toUpperCase(), s.getFieldValue(fieldname).toString());
        }

        // Fixed columns are added after the stored fields, so they replace stored fields of the
        // same upper-case names.
        tmpMap.put("CONTEXT", context);
        tmpMap.put("RECORDSSEARCHED", totalcollectioncount + "");
        tmpMap.put("TYPE", mime);
        tmpMap.put("CATEGORYTREE", categorytree);
        tmpMap.put("CATEGORY", category);
        tmpMap = filterSearchResult(tmpMap, searchColList);

        results.add(tmpMap);
      }

      // Spellcheck suggestions are read once per response, after all hits are converted.
      suggMap = getSuggestionMap(rsp);
    } catch (SolrServerException e) {

      // An undefined sort field becomes InvalidSortFieldException, with the field name cut from
      // the root cause message between a fixed offset and its first newline. Other root causes add
      // their first line to the error. An EOFException maps to the out-of-memory message.
      String rootCause = e.getRootCause().getMessage();
      if (null != rootCause && rootCause.contains("can_not_sort_on_undefined_field")) {
        String invalidField = rootCause.substring(32, rootCause.indexOf('\n')).trim();
        throw new InvalidSortFieldException(invalidField);
      }

      if (rootCause != null) {
        throw new SearchTag.SearchProblemException(e.getMessage() + " : " + rootCause.split("\n")[0]);
      }

      if (e.getRootCause().toString().contains("EOFException")) {
        throw new SearchTag.SearchProblemException(RB.getString(Utils.class, "SolrUtils.OutOfMemory"));
      }
      throw new SearchTag.SearchProblemException(e.getMessage() + " : " + e.getRootCause().toString());

    } catch (SolrException e) {

      String rootCause = e.getMessage();
      if (rootCause != null) {
        String msg = rootCause;
        if (rootCause.contains("Error from server at")) {
          msg = "Error executing query :";
          msg += rootCause.split(":", 4)[3];
        }
        throw new SearchTag.SearchProblemException(msg);
      }

      if (e.toString().contains("EOFException")) {
        throw new SearchTag.SearchProblemException(RB.getString(Utils.class, "SolrUtils.OutOfMemory"));
      }
      throw new SearchTag.SearchProblemException(e.toString());

    } catch (IOException e) {
      throw new SearchTag.SearchProblemException(e.getMessage());
    }

    retval.put("EXECUTION_TIME", end - start);
    retval.put("RESULT", results);
    retval.put("SUGGESTMAP", suggMap);
    retval.put("NUMFOUND", numfound);
    return retval;
  }

  /**
   * Null values become "" and the map becomes a HashMap, so column order is not kept. The search
   * list's mime is renamed type to match the TYPE column. "*" keeps everything; otherwise columns
   * missing from the list are removed, so "title,mime,score" keeps TITLE, TYPE and SCORE.
   */
  private static Map<String, String> filterSearchResult(Map<String, String> tmpMap, String searchColList) {
    tmpMap = removeNullValues(tmpMap);

    Set<String> resultFields = new HashSet<String>(tmpMap.keySet());

    searchColList = replace(searchColList, MIME, "type", ",");

    Set<String> searchColSet = stringToSet(searchColList, ",");

    if (searchColSet.contains("*"))
      return tmpMap;

    for (String field : resultFields) {
      if (!searchColSet.contains(field.toLowerCase())) {
        tmpMap.remove(field.toUpperCase());
      }
    }
    return tmpMap;
  }

  private static Map<String, String> removeNullValues(Map<String, String> tmpMap) {
    Map<String, String> map = new HashMap<String, String>();
    for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (null == value)
        value = "";
      map.put(key, value);
    }
    return map;
  }

  /**
   * Entries are lower-cased but not trimmed, so the caller removes spaces first.
   */
  private static Set<String> stringToSet(String searchColList, String delim) {
    Set<String> result = new HashSet<String>();

    String[] splits = searchColList.split(delim);

    for (String split : splits) {
      result.add(split.toLowerCase());
    }
    return result;
  }

  /**
   * Formats the date as a GMT Solr date string, or returns the value unchanged if it cannot be parsed
   *
   */

  public static String formatDate(String value) {

    // Parses the value with OleDateTime and writes it in GMT as yyyy-MM-ddTHH:mm:ssZ by replacing
    // the space between date and time with T and appending Z. Any parse or format failure returns
    // the input unchanged.
    try {

      Date date = OleDateTime.parseCrazyDate(value);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      String formatDate = sdf.format(date);
      StringBuilder sb = new StringBuilder(formatDate.substring(0, formatDate.indexOf(" "))).append("T").append(formatDate.substring(formatDate.indexOf(" ") + 1, formatDate.length())).append("Z");

      return sb.toString();
    } catch (Exception e) {
      return value;
    }

  }

  /**
   * Returns null when the response has no spellcheck section. Otherwise SUGGESTIONS holds every
   * alternative of every suggestion separated by spaces, and COLLATIONS holds the collated query
   * or "".
   */
  private static Map<String, String> getSuggestionMap(QueryResponse rsp) {
    SpellCheckResponse spellres = rsp.getSpellCheckResponse();
    HashMap<String, String> suggMap = null;
    if (spellres != null) {
      List<SpellCheckResponse.Suggestion> suggestions = spellres.getSuggestions();
      String collatedResult = ((spellres.getCollatedResult() != null) ? spellres.getCollatedResult() : "");

      String suggestionlist = "";
      for (SpellCheckResponse.Suggestion suggest : suggestions) {
        List<String> slist = suggest.getAlternatives();
        for (String alternative : slist) {
          suggestionlist += alternative + " ";
        }
      }
      suggMap = new HashMap<String, String>();
      suggMap.put("SUGGESTIONS", suggestionlist.trim());
      suggMap.put("COLLATIONS", collatedResult);
    }

    return suggMap;
  }

  /**
   * Converts the content of List into Comma separated string
   *
   * @param val
   * @return
   */
  private static String listToCommaString(List val) {
    // Joins the values with commas, so [a, b] gives "a,b"; the trailing comma is removed at the
    // end.
    StringBuilder temp = new StringBuilder("");
    for (Object o : val) {
      temp.append(o);
      temp.append(",");
    }
    temp.deleteCharAt(temp.length() - 1);
    return temp.toString();
  }

  /**
   * this function returns the first passages of a list
   *
   * @param list
   * @param count
   * @return
   */
  private static String listToString(List<String> list, int count) {

    // Joins the first count entries, each followed by a space; a count of 0 gives "".
    String str = "";
    Iterator<String> iter = list.iterator();
    for (int i = 0; iter.hasNext() && (i < count); i++) {
      str += iter.next() + " ";
    }
    return str;
  }

  /**
   * fill the facets with in the hashmap
   *
   * @param rsp
   */
  private static HashMap<String, Long> getFacetMap(QueryResponse rsp) {
    // Merges every facet field's counts into one map keyed only by value. A value present in both
    // category and categorytree keeps the count of the field read last.
    HashMap<String, Long> facetmap = new HashMap<String, Long>();
    List<FacetField> ffs = rsp.getFacetFields();
    for (FacetField ff : ffs) {
      List<FacetField.Count> listcount = ff.getValues();
      if (listcount != null) {
        for (FacetField.Count count : listcount) {
          facetmap.put(count.getName(), count.getCount());

        }
      }
    }
    return facetmap;
  }

  /**
   * strips the spell, modified, mime, contents and uid fields from the result set returned by the solr search engine
   *
   * @param fieldname
   *          - field in solr document
   *
   * @return - boolean depending on whather the field is required in the output; true - if required false - if not required
   */
  private static boolean isFieldRequired(String fieldname) {
    // Callers lower-case and trim the name before this lookup.
    return !fieldsNotReqSet.contains(fieldname);
  }

  public static Map<String, Object> getSearchResult(String url, String collection, String criteria, String prevCriteria, String category, String categoryTree, String querytype, String language, int startrow, int maxrows, boolean suggest, String orderby,
                                                    String searchtime, String searchColList, int totalcollectioncount) {
    // Convenience form with no highlight markers, passages and context size 0, which turns
    // highlighting off.
    return getSearchResult(url, collection, criteria, prevCriteria, startrow, maxrows, "", "", category, categoryTree, querytype, language, 0, 0, suggest, orderby, searchtime, searchColList, totalcollectioncount);

  }

  /**
   * Facets on categorytreedata over all documents, then maps each returned document's categorytree
   * value to the count of its last path segment: "docs/sub" takes the count for "sub". Only
   * documents in the returned page are examined.
   */
  public static HashMap<String, Long> getCategoryTrees(String url, String collection) {
    HashMap<String, Long> facetmap = new HashMap<String, Long>();
    try {
      SolrClient client = getSolrClient(url, collection);
      SolrQuery query = new SolrQuery();
      query.addField(CATEGORYTREE);
      query.addFacetField("categorytreedata");

      query.setFacet(true);

      query.setQuery("*:*");
      QueryResponse rsp = client.query(query);
      List<FacetField> ffs = rsp.getFacetFields();
      HashMap<String, Long> tmpmap = new HashMap<String, Long>();
      if (ffs != null) {

        for (FacetField ff : ffs) {
          List<FacetField.Count> listcount = ff.getValues();
          if (listcount != null) {
            for (FacetField.Count count : listcount) {
              tmpmap.put(count.getName(), count.getCount());
            }
          }
        }
        SolrDocumentList docs = rsp.getResults();
        if (docs != null) {
          Iterator<SolrDocument> iter = docs.listIterator();

          while (iter.hasNext()) {

            SolrDocument s = iter.next();
            String catname = (String) s.getFieldValue(CATEGORYTREE);
            if (catname != null) {
              String[] cats = catname.split("/");

              long count = tmpmap.get(cats[cats.length - 1]).longValue();

              facetmap.put(catname, count);
            }
          }
        }

      }
    } catch (SolrServerException e) {
      throw new SearchTag.SearchProblemException(e.getMessage() + " : " + e.getRootCause().getMessage().split("\n")[0]);
    } catch (IOException e) {
      throw new SearchTag.SearchProblemException(e.getMessage());
    }
    return facetmap;

  }

  /**
   * Returns the category facet counts over all documents, keyed by category value.
   */
  public static HashMap<String, Long> getCategories(String url, String collection) {

    HashMap<String, Long> facetmap = new HashMap<String, Long>();
    try {

      SolrClient client = getSolrClient(url, collection);
      SolrQuery query = new SolrQuery();
      query.addField(CATEGORY);
      query.addFacetField(CATEGORY);

      query.setFacet(true);

      query.setQuery("*:*");
      QueryResponse rsp = client.query(query);
      List<FacetField> ffs = rsp.getFacetFields();

      if (ffs != null) {

        for (FacetField ff : ffs) {
          List<FacetField.Count> listcount = ff.getValues();
          if (listcount != null) {
            for (FacetField.Count count : listcount) {

              facetmap.put(count.getName(), count.getCount());
            }
          }
        }
      }

    } catch (SolrServerException e) {
      throw new SearchTag.SearchProblemException(e.getMessage() + " : " + e.getRootCause().getMessage().split("\n")[0]);
    } catch (IOException e) {
      throw new SearchTag.SearchProblemException(e.getMessage());
    }

    return facetmap;

  }

  /**
   * Builds and runs the main query. It picks the language field, shards across several
   * collections, sets highlighting, field list, sorting, time limit, category filters, request
   * handler, spellcheck and paging. It then retries with the exact-match field when nothing is
   * found.
   */
  public static Map<String, Object> getSearchResult(String url, String collections, String criteria, String prevCriteria, int startrow, int maxrows, String highlightbegin, String highlightend, String category, String categoryTree, String querytype,
                                                    String language, int passages, int contextbytes, boolean suggest, String orderby, String searchtime, String searchColList, int totalcollectioncount) {

    final String CONTENTS = "contents";

    boolean highlight = false;
    String origQuery = criteria;
    String field = CONTENTS;

    // A language other than english searches contents_<suffix>, using the suffix that IndexTag
    // resolves for the language and collections.
    if (language != null && !language.equalsIgnoreCase("english")) {
      SolrServiceImpl solrservice = (SolrServiceImpl) ServiceFactory.getSolrService();
      Vector<Map> v = solrservice.getLanguages();
      String languagesuffix = IndexTag.getSolrLanguageSuffix(v, language, collections);
      field = CONTENTS + "_" + languagesuffix;

    }

    String[] splits = collections.split(",");
    SolrClient client = SolrUtils.getSolrClient(url, splits[0]);
    StringBuilder colUrls = new StringBuilder();
    String str = url.substring(url.indexOf("://") + 3, url.length());
    for (String collection : splits) {
      colUrls.append(str).append("/").append(collection).append(",");
    }
    colUrls.deleteCharAt(colUrls.length() - 1);
    Map<String, Object> retMap = new HashMap<String, Object>();

    if (client != null) {
      SolrQuery query = new SolrQuery();

      if (splits.length != 1) {
        query.setParam("shards", colUrls.toString());
      }
      /**
       * set parameters for highlighting
       */
      if (passages > 0) {
        // Highlighting is on only when passages is positive; contextbytes sets the fragment size.
        highlight = true;
        query.setHighlight(true);
        query.setHighlightFragsize(contextbytes);
        query.setHighlightSnippets(passages);
        query.setHighlightSimplePre(highlightbegin);
        query.setHighlightSimplePost(highlightend);
      }

      // A blank criteria searches everything. A non-default field prefixes the criteria, so "cat"
      // becomes "contents_de:cat".
      if (criteria.trim().equalsIgnoreCase("")) {
        criteria = "*:*";
      } else if (!field.equalsIgnoreCase(CONTENTS)) {
        criteria = field + ':' + criteria;
      }
      /*
       * Boolean datatype handling
       */
      criteria = checkBooleanCriteria(criteria).trim();

      query.setQuery(criteria);
      // The previous criteria narrow the search as a filter query, so prevCriteria must be
      // non-null.
      if (!prevCriteria.equalsIgnoreCase("")) {
        query.addFilterQuery(prevCriteria);
      }
      /*
       * Passing SearchList for modifying column names.
       */
      if (stringNullCheck(searchColList)) {
        searchColList = removeAllSpaces(searchColList.trim(), ",");
        searchColList = replace(searchColList, "type", MIME, ",");
        searchColList += ",score";
      } else {
        searchColList = "*,score";
      }

      query.setFields(searchColList);
      query.setIncludeScore(true);
      query.setRows(1);

      List<String> sortFields = doSolrSorting(query, orderby);
      doTimedSearch(query, searchtime);

      boolean facet = false;
      String filterquery = "";
      boolean categorySearch = false;
      // With both filters, filterquery becomes, for example, "category:( a b) AND
      // categorytree:docs*", and it is added as a single filter query.
      if (category != null && !category.equalsIgnoreCase("")) {
        facet = true;
        categorySearch = true;
        filterquery = doCategorySearch(query, category, filterquery);

      }

      if (categoryTree != null && !categoryTree.equalsIgnoreCase("")) {
        facet = true;
        filterquery = doCategoryTreeSearch(query, categoryTree, categorySearch, filterquery);

      }
      if (facet) {

        query.addFilterQuery(filterquery);

      }

      if (querytype != null && !querytype.equalsIgnoreCase("")) {
        query.setRequestHandler(querytype);
      } else {
        // The standard request handler is used when no query type is given.
        query.setRequestHandler("standard");
      }
      if (suggest) {
        query.setParam("spellcheck", true);
        query.setParam("spellcheck.build", false);
        query.setParam("spellcheck.q", criteria);
        query.setParam("spellcheck.collate", true);
      }
      // startrow counts from 1 and Solr's start from 0, so startrow 1 becomes 0.
      query.setStart(startrow - 1);
      query.setRows(maxrows);

      retMap = formatSearchResult(client, query, url, collections, highlight, passages, facet, sortFields, searchColList, totalcollectioncount);
      Map<String, String> sugMap = (Map<String, String>) retMap.get("SUGGESTMAP");
      Map<String, Object> firstResult = retMap;

      // retry with the exact-match field when nothing was found
      if (((ArrayList) retMap.get("RESULT")).size() == 0 && !criteria.equalsIgnoreCase("*:*")) {

        // The retry searches contentsExact with the original criteria, keeping all filters,
        // sorting and paging. Spellcheck is off, and the first query's suggestions are carried
        // over; any failure falls back to the first, empty result.
        criteria = "contentsExact:" + origQuery;
        query.setQuery(criteria);
        try {
          query.setParam("spellcheck", false);

          retMap = formatSearchResult(client, query, url, collections, highlight, passages, facet, sortFields, searchColList, totalcollectioncount);
          retMap.remove("SUGGESTMAP");
          retMap.put("SUGGESTMAP", sugMap);

        } catch (Exception e) {

          retMap = firstResult;

        }

      }
    }
    return retMap;
  }

  /**
   * Returns mainStr unchanged when origstr does not occur anywhere in it. Otherwise it splits on
   * delim, swaps elements that equal origstr after trimming and rejoins with commas:
   * ("title,type","type","mime",",") gives "title,mime".
   */
  private static String replace(String mainStr, String origstr, String newstr, String delim) {

    int index = mainStr.indexOf(origstr);
    if (index < 0)
      return mainStr;
    String[] list = mainStr.split(delim);
    String output = "";
    for (String str : list) {
      if (str.trim().equals(origstr))

        output += newstr;
      else
        output += str;
      output += ",";
    }
    output = output.substring(0, output.length() - 1);
    return output;

  }

  /**
   * Trims each part: " a , b " gives "a,b". Only one character is removed at the end, so delim
   * must be a single character.
   */
  public static String removeAllSpaces(String value, String delim) {
    StringBuilder sb = new StringBuilder();
    String[] splits = value.trim().split(delim);
    for (String split : splits) {
      sb.append(split.trim()).append(delim);
    }
    sb.deleteCharAt(sb.length() - 1);
    return sb.toString();
  }

  /**
   * create a search criteria for boolean fields
   *
   */
  private static String checkBooleanCriteria(String criterias) {
    // Splits on commas and rewrites each part containing _b: so its value is the result of
    // Cast._boolean, written as true or false. A range such as flag_b:[x TO y] has its brackets
    // stripped, both ends converted and the brackets restored. Other parts are only trimmed.
    String[] split = criterias.split(",");
    StringBuilder finalCriterias = new StringBuilder();
    for (String criteria : split) {
      criteria = criteria.trim();

      if (criteria.contains("_b:")) {
        int startIndex = criteria.indexOf("_b:") + 3;

        int stringEnd = criteria.length();
        if (criteria.contains(" TO ")) {
          String value = criteria.substring(startIndex + 1, stringEnd - 1);

          String[] innersplit = value.split(" TO ");

          boolean critstart = Cast._boolean(innersplit[0].trim());
          boolean critend = Cast._boolean(innersplit[1].trim());
          finalCriterias.append(criteria.substring(0, startIndex)).append("[").append(critstart).append(" TO ").append(critend).append("]").append(',');
        } else {
          String value = criteria.substring(startIndex, stringEnd);

          boolean bValue = Cast._boolean(value.trim());

          finalCriterias.append(criteria.substring(0, startIndex)).append(bValue).append(',');
        }

      } else {
        finalCriterias.append(criteria).append(',');
      }

    }

    finalCriterias.deleteCharAt(finalCriterias.length() - 1);
    return finalCriterias.toString();
  }

  private static String doCategoryTreeSearch(SolrQuery query, String categoryTree, boolean categorySearch, String filterquery) {
    query.setFacet(true);
    query.addField(CATEGORYTREE);
    query.addFacetField(CATEGORYTREE);

    String fq = "";

    // A trailing slash is removed and a wildcard appended, so "docs/" becomes the prefix match
    // "docs*", which is also added as a facet query.
    if (categoryTree.endsWith("/")) {
      int i = categoryTree.lastIndexOf("/");
      StringBuilder tmp = new StringBuilder(categoryTree);
      tmp.deleteCharAt(i);
      categoryTree = tmp.toString();
    }

    fq = categoryTree + "*";
    fq = fq.trim();

    if (categorySearch)
      filterquery += " AND ";
    filterquery += " categorytree:" + fq;

    query.addFacetQuery(fq);
    return filterquery;
  }

  /**
   * The incoming filterquery is discarded and rebuilt; "a,b" gives "category:( a b)", and each
   * category is added as a facet query.
   */
  private static String doCategorySearch(SolrQuery query, String category, String filterquery) {
    query.setFacet(true);

    query.addField(CATEGORY);
    query.addFacetField(CATEGORY);
    String[] queries = category.split(",");
    filterquery = "category:(";
    for (String q : queries) {
      query.addFacetQuery(q);
      filterquery = filterquery + " " + q;
    }

    filterquery = filterquery + ")";
    return filterquery;
  }

  /**
   * Sends a commit with no documents, waiting neither for flush nor for a new searcher. Only the
   * underscored forms of the field error messages are told apart here.
   */
  public static void forceCommit(SolrClient client) {
    try {
      UpdateRequest req = new UpdateRequest();
      req.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false);
      req.process(client);
    } catch (SolrServerException e) {
      throw new IndexTag.IndexProblemException(e);
    } catch (IOException e) {
      throw new IndexTag.IndexProblemException(e);
    } catch (SolrException e) {
      if (e.getMessage().contains("Error_while_creating_field")) {
        throw new IndexTag.IndexInvalidAttributevalueException(e);
      }
      if (e.getMessage().contains("ERRORunknown_field")) {
        throw new IndexTag.IndexInvalidAttributeException(e);
      }
      throw new IndexTag.IndexProblemException(e);
    }

  }

  private static void doTimedSearch(SolrQuery query, String searchtime) {
    if (stringNullCheck(searchtime)) {
      // The time limit is passed to Solr's timeAllowed in milliseconds; a non-numeric value throws
      // NumberFormatException.
      query.setTimeAllowed(Integer.valueOf(searchtime));
    }
  }

  /**
   * Parses "title asc, size desc, author" into title ascending, size descending and author
   * ascending. Any order word other than exactly "asc", including "ASC", sorts descending. The
   * returned list holds the field names in order.
   */
  private static List<String> doSolrSorting(SolrQuery query, String orderby) {

    List<String> sortFields = new ArrayList<String>();
    if (stringNullCheck(orderby)) {
      orderby = orderby.trim();
      String[] fieldOrders = orderby.split(",");

      for (String fieldOrder : fieldOrders) {
        String sortField = "", sortOrder = "";
        fieldOrder = fieldOrder.trim();

        if (fieldOrder.indexOf(' ') > 0) {
          sortField = fieldOrder.substring(0, fieldOrder.indexOf(' '));
          sortFields.add(sortField);
          sortOrder = fieldOrder.substring(fieldOrder.indexOf(' ') + 1, fieldOrder.length());
          if (ASC.equals(sortOrder)) {
            query.addSort(sortField, SolrQuery.ORDER.asc);
          } else {
            query.addSort(sortField, SolrQuery.ORDER.desc);
          }
        } else {
          sortFields.add(fieldOrder);
          query.addSort(fieldOrder, SolrQuery.ORDER.asc);
        }
      }
    }
    return sortFields;
  }

  /**
   * True only for a non-null value containing at least one non-whitespace character.
   */
  public static boolean stringNullCheck(String value) {
    return (null != value && 0 != value.trim().length());

  }

  /**
   * Static seed shared by every caller; decryptPassword reads it, so setSeed needs to run before
   * clients are built with stored passwords.
   */
  private static String seed;

  public static void setSeed(String s) {

    seed = s;

  }

  /**
   * Asks the collection's /dataimport handler for its status through the qt parameter and returns
   * the status string. Any failure becomes DIHIndexingException.
   */
  public static String getDihStatus(String collectionname) {
    SolrClient solr = getHttpsSolrClient(collectionname);
    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set("qt", "/dataimport");
    String action = "status";
    params.set("command", action.toLowerCase());
    params.set("wt", "json");
    try {

      QueryResponse response = solr.query(params);
      return (String) response.getResponse().get("status");

    } catch (Exception e) {
      throw new IndexTag.DIHIndexingException(e);
    }
  }

  public static void deleteByQuery(SolrClient client, String query) throws SolrServerException, IOException {
    client.deleteByQuery(query);
  }

  public static void reloadCore(String solrurl, String collection) {
    try {
      SolrClient client = SolrUtils.getSolrClient(solrurl);
      // Reloads the named core; both checked failures are wrapped in UnableToReloadCoreException.
      CoreAdminRequest.Create.reloadCore(collection, client);
    } catch (IOException e) {
      throw new UnableToReloadCoreException(collection, e);
    } catch (SolrServerException e) {
      throw new UnableToReloadCoreException(collection, e);
    }
  }

  /**
   * Collects the index paths that list() reports for the named cores, then sends a commit request
   * to the target collection. Both checked failures become UnableToMergeCollectionsException.
   */
  public static void mergeCollections(String collection, String collectionnames) {
    try {

      SolrService service = ServiceFactory.getSolrService();
      String url = getSolrURL(service);
      ArrayList<HashMap<String, String>> cores = list(url);
      List<String> indexDirs = new ArrayList<String>();
      List<String> colSet = Arrays.asList(collectionnames.split(","));
      for (HashMap<String, String> map : cores) {
        String path = map.get("path");
        String name = map.get("name");
        if (colSet.contains(name)) {
          indexDirs.add(path);
        }

      }

      UpdateRequest req = new UpdateRequest();
      req.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false);
      req.process(SolrUtils.getSolrClient(url, collection));
    } catch (IOException e) {
      throw new UnableToMergeCollectionsException(collectionnames, e);
    } catch (SolrServerException e) {
      throw new UnableToMergeCollectionsException(collectionnames, e);
    }
  }

  public static boolean isSolrLocal(String solrurl) {
    // Returns true for any URL.
    return true;
  }

  /**
   * Inner class which is used to identify invalid fieldboost attribute.
   *
   *
   */
  public static class InvalidFieldBoostException extends SearchEngineException {
    /**
     * Name of the field whose boost entry had no colon or a non-numeric value.
     */
    public String boost;

    public InvalidFieldBoostException(String boost) {
      this.boost = boost;
    }
  }

  public static class UnableToConnectToSolrException extends SearchEngineException {

  }

  /**
   * Inner class which is used to identify invalid sort field.
   *
   *
   */
  public static class InvalidSortFieldException extends SearchEngineException {
    /**
     * Sort field name cut from the Solr error message.
     */
    public String fieldname;

    public InvalidSortFieldException(String fieldname) {
      this.fieldname = fieldname;
    }
  }

  /**
   * Inner class which is used to identify invalid file exception.
   *
   *
   */
  public static class InvalidFileException extends SearchEngineException {
    /**
     * Name of the file from which no text could be extracted.
     */
    public String file;

    public InvalidFileException(String file) {
      this.file = file;
    }
  }

  /**
   * Inner class which is used to identify unable to unload core exception.
   *
   *
   */
  public static class UnableToUnloadCoreException extends SearchEngineException {
    /**
     * Core name and the text of the underlying failure.
     */
    public String corename;
    public String error;

    public UnableToUnloadCoreException(String core, Throwable ex) {
      this.corename = core;
      this.error = ex.toString();

    }
  }

  /**
   * Inner class which is used to identify unable to delete core exception.
   *
   *
   */
  public static class UnableToDeleteCoreException extends SearchEngineException {
    /**
     * Core that could not be unloaded, and the text of the underlying exception.
     */
    public String corename;
    public String error;

    public UnableToDeleteCoreException(String corename, Throwable ex) {
      this.corename = corename;
      this.error = ex.toString();

    }
  }

  /**
   * Inner class which is used to identify unable to reload core exception.
   *
   *
   */
  public static class UnableToReloadCoreException extends SearchEngineException {
    /**
     * Core that could not be reloaded, and the text of the underlying exception.
     */
    public String corename;
    public String error;

    public UnableToReloadCoreException(String corename, Throwable ex) {
      this.corename = corename;
      this.error = ex.toString();

    }
  }

  /**
   * Inner class which is used to identify unable to merge collections.
   *
   *
   */
  public static class UnableToMergeCollectionsException extends SearchEngineException {
    /**
     * Holds the comma-separated list of source collections, not a single core.
     */
    public String corename;
    public String error;

    public UnableToMergeCollectionsException(String corename, Throwable ex) {
      this.corename = corename;
      this.error = ex.toString();

    }
  }

  /**
   * Inner class which is used to identify unable to rename core exception.
   *
   *
   */
  public static class UnableToRenameCoreException extends SearchEngineException {
    /**
     * Old and new core names, plus the text of the underlying failure.
     */
    public String corename;
    public String newname;
    public String error;

    public UnableToRenameCoreException(String corename, String newname, Throwable ex) {
      this.corename = corename;
      this.newname = newname;
      this.error = ex.toString();

    }
  }

  public static class IndexingFailedException extends SearchEngineException {

    /**
     * The key or absolute path of the item that failed, and the original exception, thrown when
     * throwonerror is set.
     */
    public String file;
    public Exception e;

    public IndexingFailedException(String file, Exception e) {
      this.file = file;
      this.e = e;
    }
  }

  /**
   * Inner class which is used to identify unable to create solr alias exception.
   *
   *
   */
  public static class UnableToCreateAliasException extends SearchEngineException {
    /**
     * Core name, requested new name and the text of the rename failure.
     */
    public String corename;
    public String newname;
    public String error;

    public UnableToCreateAliasException(String corename, String newname, Throwable ex) {
      this.corename = corename;
      this.newname = newname;
      this.error = ex.toString();

    }
  }

}
