/*
 * Builds and keeps one Hibernate Configuration and one SessionFactory per datasource from an
 * application's ORM settings. The constructor runs the whole setup: it checks the default
 * datasource, parses an optional Hibernate config XML and collects hand-written .hbmxml mapping
 * files. It can also generate mapping documents from persistent .cfc components, then groups all
 * documents by datasource, builds the configurations and runs schema export or update. Session
 * factories are built later, either lazily by getSessionFactory or all at once by
 * buildSessionFactory, and get event and index listeners attached after they are built. Shared
 * case-insensitive maps link CFC names, entity names and datasources for the metadata lookups, and
 * close releases the factories and their EhCache managers.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.orm.CFCMetadata;
import coldfusion.orm.ORMConfiguration;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.log.ORMLogWriter;
import coldfusion.orm.mapping.CFCPersistenceMetadata;
import coldfusion.orm.mapping.CFPropertyBinder;
import coldfusion.orm.mapping.CustomNamingStrategy;
import coldfusion.orm.mapping.DefaultNamingStrategy;
import coldfusion.orm.mapping.NamingStrategy;
import coldfusion.orm.mapping.SmartNamingStrategy;
import coldfusion.orm.search.ORMIndexEventHandler;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.SearchPropertyBinder;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DBMetaData;
import coldfusion.sql.DataSrcImpl;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.util.XmlUtils;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.xml.serialize.OutputFormat;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.internal.util.xml.XMLHelper;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Subclass;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HibernateConfiguration
  implements ORMConfiguration
{
  /**
   * Path of the bundled default EhCache config, resolved once for all instances because it is
   * static. createCacheConfigFile uses it as a template; it stays null if the resource cannot be
   * found.
   */
  private static String defFile = null;
  /**
   * Keyed by datasource name, case-insensitively. buildConfiguration fills it and close clears it;
   * an empty map makes _getSessionFactory rerun the whole initialization.
   */
  private Map<String, Configuration> datasourceVsConfigurationMap = new CaseInsensitiveMap();

  /**
   * Filled one datasource at a time by buildSessionFactory(String); a missing entry is what
   * triggers a lazy build.
   */
  private Map<String, SessionFactory> datasourceVsSessionFactoryMap = new CaseInsensitiveMap();

  /**
   * Filled only when a datasource's factory is built, so an entity's datasource is unknown until
   * then. Subclass entity names are included.
   */
  private Map<String, String> entityNameVsDatasource = new CaseInsensitiveMap();
  /**
   * Forward and reverse name maps filled together by buildEntityNameCFCNameMap. The reverse map is
   * what detects duplicate entity names.
   */
  private Map<String, String> cfcNameVsEntityName = new CaseInsensitiveMap();
  private Map<String, String> entityNameVsCfcName = new CaseInsensitiveMap();

  /**
   * Short names mapped to Hibernate class names, filled in the static block. Lookups ignore case,
   * and a value that is not a key is used as a class name as given.
   */
  private static final Map<String, String> DIALECT_MAP = new CaseInsensitiveMap();
  private static final Map<String, String> CACHE_PROVIDERS = new CaseInsensitiveMap();

  private ORMSettings ormSettings;
  private String appLocation;
  /**
   * Lazily built metadata per entity name; see getCFCMetadataForEntity.
   */
  private Map<String, CFCMetadataImpl> metaDataMap = new CaseInsensitiveHashtable();

  /**
   * File-to-lastModified snapshots taken while mappings are read; isMappingsReloadNeeded compares
   * them to the current timestamps.
   */
  private Map<File, Long> annotatedCFCs;
  private Map<File, Long> hibernateMapFiles;
  private NamingStrategy namingStrategy;
  private String appName;

  /**
   * Any setup failure (datasource undefined or missing, config file missing or unparsable, mapping
   * generation error, schema export error) is thrown out of the constructor.
   */
  public HibernateConfiguration(ORMSettings ormSettings, String appLocation, String appName)
  {
    this.ormSettings = ormSettings;
    this.appLocation = appLocation;
    this.appName = appName;
    // Only the first construction that finds the resource sets defFile; a lookup error is
    // swallowed and leaves it null.
    if (defFile == null) {
      try {
        URL safeURL = HibernateConfiguration.class.getClassLoader().getResource("ehcache-default-config.xml");
        if (safeURL != null)
          defFile = safeURL.getFile();
      } catch (Exception e) {
      }
    }

    initHibernateConfiguration();
  }

  /**
   * The name maps are cleared first so that a rerun after close does not report the previous run's
   * entities as duplicates. The default datasource is validated before any file is read. The
   * naming strategy must be set before buildConfiguration, because the CFC binders receive it.
   * Schema export comes last because it needs the finished configurations.
   */
  private void initHibernateConfiguration() {
    this.cfcNameVsEntityName.clear();
    this.entityNameVsCfcName.clear();
    String configFile = this.ormSettings.getConfigFile();

    validateDatasource();

    Document doc = createConfigDocument(configFile);

    this.namingStrategy = getNamingStrategy();
    boolean autogen = this.ormSettings.shouldGenerateMapping();

    // With no CFC location set, the app root is used; loadFilesFromPaths treats that single-entry
    // array specially and also scans the app's custom mappings.
    String[] cfcLocation = this.ormSettings.getCFCLocation();
    if ((cfcLocation == null) || (cfcLocation.length == 0)) {
      cfcLocation = new String[] { this.appLocation };
    }

    buildConfiguration(doc, cfcLocation, autogen);

    // Validation runs again here because component metadata can name datasources other than the
    // default one.
    validateAllDatasources();

    exportSchema();
  }

  private void validateAllDatasources()
  {
    Iterator ite = this.datasourceVsConfigurationMap.keySet().iterator();
    while (ite.hasNext()) {
      String datasource = (String)ite.next();
      validateDatasource(datasource);
    }
  }

  /**
   * Asks the server's datasource service; an unknown name raises DatasourceNotFoundException.
   */
  private void validateDatasource(String datasource)
  {
    boolean dsOnServer = ServiceFactory.getDataSourceService().datasourceExists(datasource);

    if (dsOnServer)
    {
      return;
    }

    throw new DatasourceNotFoundException(datasource);
  }

  /**
   * A null default datasource raises DatasourceUndefinedException before the existence check.
   */
  private void validateDatasource()
  {
    String datasource = this.ormSettings.getDataSource();
    if (datasource == null) {
      throw new DatasourceUndefinedException();
    }

    validateDatasource(datasource);
  }

  /**
   * The factory must already be in the map; buildSessionFactory(String) puts it there before
   * calling this method. The cast to SessionFactoryImpl gives access to its service registry. One
   * handler instance is appended to six event groups.
   */
  private void addHibernateEventListeners(String datasource)
  {
    HibernateEventHandler listener = new HibernateEventHandler(this.ormSettings.getEventHandler());
    SessionFactory sessionFactory = this.datasourceVsSessionFactoryMap.get(datasource);
    EventListenerRegistry eventListenerRegistry = ((SessionFactoryImpl)sessionFactory).getServiceRegistry().getService(EventListenerRegistry.class);

    eventListenerRegistry.getEventListenerGroup(EventType.POST_INSERT).appendListener(listener);
    eventListenerRegistry.getEventListenerGroup(EventType.POST_UPDATE).appendListener(listener);
    eventListenerRegistry.getEventListenerGroup(EventType.PRE_DELETE).appendListener(listener);
    eventListenerRegistry.getEventListenerGroup(EventType.POST_DELETE).appendListener(listener);
    eventListenerRegistry.getEventListenerGroup(EventType.PRE_LOAD).appendListener(listener);
    eventListenerRegistry.getEventListenerGroup(EventType.POST_LOAD).appendListener(listener);
  }

  /**
   * Index updates only need the insert, update and delete events, so only those three groups get
   * the search index listener.
   */
  private void addIndexEventListeners(String datasource)
  {
    ORMIndexEventHandler indexListener = new ORMIndexEventHandler();
    SessionFactory sessionFactory = this.datasourceVsSessionFactoryMap.get(datasource);
    EventListenerRegistry eventListenerRegistry = ((SessionFactoryImpl)sessionFactory).getServiceRegistry().getService(EventListenerRegistry.class);

    eventListenerRegistry.getEventListenerGroup(EventType.POST_INSERT).appendListener(indexListener);
    eventListenerRegistry.getEventListenerGroup(EventType.POST_UPDATE).appendListener(indexListener);
    eventListenerRegistry.getEventListenerGroup(EventType.POST_DELETE).appendListener(indexListener);
  }

  /**
   * Returns a new array of the given component type, one slot longer, with the listener in the
   * last slot. For example, two listeners give a three-element array with the new one at index 2.
   */
  private Object[] getMergedArray(Object[] listeners, Object listener, Class type)
  {
    Object[] mergedArr = (Object[])Array.newInstance(type, listeners.length + 1);
    System.arraycopy(listeners, 0, mergedArr, 0, listeners.length);
    mergedArr[listeners.length] = listener;
    return mergedArr;
  }

  /**
   * The setting must be non-null. "default" and "smart" map to shared singletons, ignoring case;
   * any other value is handed to CustomNamingStrategy as given.
   */
  private NamingStrategy getNamingStrategy()
  {
    String namingStrategy = this.ormSettings.getNamingStrategy();
    if (namingStrategy.equalsIgnoreCase("default"))
    {
      return DefaultNamingStrategy.INSTANCE;
    }
    if (namingStrategy.equalsIgnoreCase("smart"))
    {
      return SmartNamingStrategy.INSTANCE;
    }

    return new CustomNamingStrategy(namingStrategy);
  }

  /**
   * With no provider set, EhCache is used. A short name such as "Infinispan" resolves to its
   * region factory class, and anything else is taken as a class name. Infinispan also gets a
   * standalone JTA platform. EhCache is the only provider for which a config file is generated
   * when none exists. The query cache is enabled whatever the provider.
   */
  private void addCacheConfiguration(Configuration configuration, String datasource)
  {
    String provider = this.ormSettings.getCacheProvider();
    if (provider == null) {
      provider = "EhCache";
    }
    String providerClass = CACHE_PROVIDERS.get(provider);
    if (providerClass == null) {
      providerClass = provider;
    }
    configuration.setProperty("hibernate.cache.region.factory_class", providerClass);
    boolean ehCache = false;
    if ("EhCache".equalsIgnoreCase(provider)) {
      ehCache = true;
    }
    else if ("infinispan".equalsIgnoreCase(provider))
    {
      configuration.setProperty("hibernate.transaction.jta.platform", "org.hibernate.service.jta.platform.internal.JBossStandAloneJtaPlatform");
    }

    // The cache config file can differ per datasource. A relative path is resolved against the
    // application location.
    String cacheConfig = this.ormSettings.getCacheConfigFile(datasource);
    if (cacheConfig == null)
    {
      if (ehCache) {
        createCacheConfigFile(configuration, datasource);
      }
    } else {
      File configFile = new File(cacheConfig);
      if (!configFile.isAbsolute()) {
        configFile = new File(this.appLocation, cacheConfig);
      }

      // An existing file is passed as the provider config path and, for EhCache, also as a file
      // URL. A missing file with a non-EhCache provider leaves both properties unset.
      if (configFile.exists()) {
        configuration.setProperty("hibernate.cache.provider_configuration_file_resource_path", configFile.getAbsolutePath());

        if (ehCache)
          configuration.setProperty("net.sf.ehcache.configurationResourceName", configFile.toURI().toString());
      }
      else if (ehCache) {
        createCacheConfigFile(configuration, datasource);
      }
    }
    configuration.setProperty("hibernate.cache.use_query_cache", "true");
  }

  /**
   * Copies the default template into the app directory, with the placeholder replaced by the cache
   * manager name "_ORM_<app>_<datasource>". For example, app "shop" and datasource "main" give
   * ehcache-config_ORM_shop_main.xml and manager _ORM_shop_main. close looks the manager up by
   * that same name.
   */
  private void createCacheConfigFile(Configuration configuration, String datasource) {
    File configFile = new File(this.appLocation, "ehcache-config_ORM_" + this.appName + "_" + datasource + ".xml");

    File defaultConfigFile = new File(defFile);
    try
    {
      // The template's lines are joined with no separator between them.
      StringBuffer configXMLDataBuffer = new StringBuffer(550);
      BufferedReader configReader = new BufferedReader(new FileReader(defaultConfigFile));

      String line = null;
      while ((line = configReader.readLine()) != null) {
        configXMLDataBuffer.append(line);
      }
      configReader.close();

      String configXMLData = configXMLDataBuffer.toString().replaceAll("<cache_manager_name>", "_ORM_" + this.appName + "_" + datasource);

      // If the file already exists, the FileWriter below overwrites its contents.
      configFile.createNewFile();
      FileWriter configWriter = new FileWriter(configFile);
      configWriter.write(configXMLData);
      configWriter.close();

      configuration.setProperty("net.sf.ehcache.configurationResourceName", configFile.toURI().toString());
    }
    catch (Exception e) {
      throw new MappingGenerationException(e);
    }
  }

  /**
   * Opens a connection and lets Hibernate's standard resolver pick a dialect from the JDBC
   * metadata, returning the dialect's class name. The connection is closed in every case, and
   * errors while closing are ignored.
   */
  private String determineDialect(String datasource)
  {
    Dialect dialect;
    Connection connection = getDBConnection(datasource);
    try
    {
      dialect = new StandardDialectResolver().resolveDialect(new DatabaseMetaDataDialectResolutionInfoAdapter(connection.getMetaData()));
    }
    catch (SQLException e) {
      throw new ConnectionException(e);
    }
    finally {
      try {
        connection.close();
      } catch (SQLException e) {
      }
    }
    return dialect.getClass().getName();
  }

  /**
   * A shared SQL proxy is used. It is re-pointed and validated only when it currently names a
   * different datasource. For the default datasource, the configured username and password are
   * used only when both are set. Otherwise the datasource's own credentials apply.
   */
  private Connection getDBConnection(String datasource)
  {
    DataSrcImpl dimpl = DataSrcImpl.getSqlProxy();
    try {
      if ((dimpl.getName() == null) || (!dimpl.getName().equals(datasource))) {
        dimpl.setDatasrc(datasource);
        dimpl.validate();
      }
      if (datasource.equalsIgnoreCase(this.ormSettings.getDataSource()))
      {
        String userName = this.ormSettings.getDatasourceUserName();
        String password = this.ormSettings.getDatasourcePassword();
        if ((userName != null) && (password != null))
          return dimpl.getConnection(userName, password);
      }
      return dimpl.getConnection();
    } catch (SQLException e) {
      throw new ConnectionException(e);
    }
  }

  /**
   * Runs per datasource, so each one applies its own db-create option and SQL script.
   */
  private void exportSchema()
  {
    for (String datasource : this.datasourceVsConfigurationMap.keySet())
      exportSchema(datasource);
  }

  /**
   * Option 0 does nothing. Option 1 creates the schema, option 2 drops and then creates it, and
   * option 3 updates it in place. The SQL script runs only for options 1 and 2, after the create.
   * The schema tools need a dialect, so one is resolved from a live connection when none is
   * configured.
   */
  private void exportSchema(String datasource)
  {
    Configuration configuration = this.datasourceVsConfigurationMap.get(datasource);
    int dbCreateOption = this.ormSettings.getDBCreateOption(datasource);
    if (dbCreateOption == 0)
      return;
    List exceptions = null;
    List dropExceptions = null;

    if (configuration.getProperty("hibernate.dialect") == null)
    {
      String dialect = determineDialect(datasource);
      if (dialect != null)
        configuration.setProperty("hibernate.dialect", dialect);
    }
    Exception scriptException = null;
    if ((dbCreateOption == 1) || (dbCreateOption == 2))
    {
      SchemaExport export = null;
      if (dbCreateOption == 2)
      {
        export = new SchemaExport(configuration).setHaltOnError(false);
        // Drop only, not halting on errors, because the tables may not exist yet. Drop errors are
        // collected but are only logged below.
        export.execute(false, true, true, false);
        dropExceptions = export.getExceptions();
      }

      export = new SchemaExport(configuration).setHaltOnError(true);
      // Create only, halting on the first error.
      export.execute(false, true, false, true);
      exceptions = export.getExceptions();
      try
      {
        exportSQLScript(datasource);
      } catch (Exception e) {
        scriptException = e;
      }
    }
    else if (dbCreateOption == 3)
    {
      SchemaUpdate updater = new SchemaUpdate(configuration);
      updater.setHaltOnError(true);
      // Applies the update to the database without printing a script.
      updater.execute(false, true);
      exceptions = updater.getExceptions();
    }

    if (dropExceptions != null)
      for (Object o : dropExceptions) {
        Exception exc = (Exception)o;
        CFLogs.APPLICATION_LOG.error(exc);
      }
    Exception exc;
    if (exceptions != null)
    {
      // Every error is logged. The first HibernateException or SQLException stops processing with
      // a SchemaExportException that also carries the drop errors. Other exception types are only
      // logged.
      for (Object o : exceptions) {
        exc = (Exception)o;
        CFLogs.APPLICATION_LOG.error(exc);

        if (((exc instanceof HibernateException)) || ((exc instanceof SQLException)))
        {
          if (dropExceptions != null) {
            exceptions.addAll(dropExceptions);
          }
          throw new SchemaExportException(exc, exceptions);
        }
      }
    }

    // A script failure is reported only after the schema errors: a ScriptImportException is
    // rethrown as it is, and anything else is wrapped together with the schema error list.
    if (scriptException != null) {
      if ((scriptException instanceof ScriptImportException)) {
        throw ((ScriptImportException)scriptException);
      }
      throw new SchemaExportException(scriptException, exceptions);
    }
  }

  /**
   * The script path is resolved against the app location when relative, and a missing file raises
   * SqlScriptFileNotFoundException. Lines are trimmed and joined with spaces until one ends in
   * ';'. That ';' is removed and the statement is executed. For example, "INSERT INTO t" followed
   * by "VALUES (1);" executes " INSERT INTO t VALUES (1)". Text after the last ';' is never
   * executed.
   */
  private void exportSQLScript(String datasource)
    throws Exception
  {
    String sqlScript = this.ormSettings.getSqlScriptFile(datasource);
    if (sqlScript != null) {
      File sqlScriptFile = new File(sqlScript);
      if (!sqlScriptFile.isAbsolute()) {
        sqlScriptFile = new File(this.appLocation, sqlScript);
      }

      if (!sqlScriptFile.exists()) {
        throw new SqlScriptFileNotFoundException(sqlScriptFile.getAbsolutePath());
      }

      Statement statement = null;
      BufferedReader reader = null;
      Connection connection = null;
      try
      {
        connection = getDBConnection(datasource);
        statement = connection.createStatement();
        reader = new BufferedReader(new FileReader(sqlScriptFile));

        StringBuilder sql = new StringBuilder();
        // Every physical line is counted, including skipped ones, so the reported number is the
        // position in the file of the line holding the ';'.
        int lineNum = 0;
        String sqlLine;
        while ((sqlLine = reader.readLine()) != null)
        {
          sqlLine = sqlLine.trim();
          lineNum++;
          // Only lines that themselves begin with a comment marker are skipped; nothing else is
          // checked for comments.
          if ((sqlLine.length() == 0) || (sqlLine.startsWith("--")) || (sqlLine.startsWith("//")) || (sqlLine.startsWith("/*")))
          {
            continue;
          }

          if (sqlLine.endsWith(";"))
          {
            sqlLine = sqlLine.substring(0, sqlLine.length() - 1);
            sql.append(" ").append(sqlLine);
            try
            {
              statement.execute(sql.toString());
            } catch (SQLException e) {
              // Stops at the first failing statement, reporting the file name, its line number and
              // the full statement text.
              throw new ScriptImportException(e, sqlScriptFile.getName(), lineNum, sql.toString());
            }

            sql.setLength(0);
          }
          else
          {
            sql.append(" ").append(sqlLine);
          }
        }
      }
      finally
      {
        // Reader close errors are ignored. The nested finally still closes the connection when
        // closing the statement fails.
        try {
          if (reader != null)
            reader.close();
        }
        catch (Exception e)
        {
        }

        try {
          if (statement != null)
            statement.close();
        } finally {
          if (connection != null)
            connection.close();
        }
      }
    }
  }

  public ORMSettings getORMSettings()
  {
    return this.ormSettings;
  }

  /**
   * Builds every configured datasource again from scratch, replacing any factories already in the
   * map.
   */
  public void buildSessionFactory()
  {
    this.datasourceVsSessionFactoryMap.clear();

    for (String datasource : this.datasourceVsConfigurationMap.keySet())
      buildSessionFactory(datasource);
  }

  /**
   * A datasource with no configuration raises ORMNotConfiguredForDatasourceException. The
   * interceptor has to be set before the build, since the build reads it. The factory is stored
   * before the listeners are added because addHibernateEventListeners reads it from the map.
   * Search settings are pushed to the current search factory on every build.
   */
  private SessionFactory buildSessionFactory(String datasource)
  {
    HibernateEventHandler listener = new HibernateEventHandler(this.ormSettings.getEventHandler());
    Configuration configuration = this.datasourceVsConfigurationMap.get(datasource);
    if (configuration == null) {
      throw new ORMUtils.ORMNotConfiguredForDatasourceException(datasource);
    }
    if (this.ormSettings.isEventHandlingEnabled()) {
      configuration.setInterceptor(listener);
    }
    ServiceRegistry serviceRegistry = new ServiceRegistryBuilder()
      .applySettings(
      configuration.getProperties()).buildServiceRegistry();
    SessionFactory sessionFactory = configuration.buildSessionFactory(serviceRegistry);
    this.datasourceVsSessionFactoryMap.put(datasource, sessionFactory);
    populateEntityNameDatasourceMap(configuration, datasource);
    if (this.ormSettings.isEventHandlingEnabled()) {
      addHibernateEventListeners(datasource);
    }

    if (this.ormSettings.isSearchEnabled()) {
      ORMSearchManager.getCurrentSearchFactory().setSearchSettings(this.ormSettings.getSearchSetting());
      if (this.ormSettings.getSearchSetting().isAutoIndex())
        addIndexEventListeners(datasource);
    }
    return sessionFactory;
  }

  /**
   * Returns null when no config file is set, so later steps run without one. A relative path is
   * resolved against the application location.
   */
  private Document createConfigDocument(String configFileStr)
  {
    if (configFileStr == null) {
      return null;
    }

    File configFile = new File(configFileStr);
    if (!configFile.isAbsolute()) {
      configFile = new File(this.appLocation, configFileStr);
    }

    if (!configFile.exists()) {
      throw new ConfigNotFoundException(configFileStr);
    }

    return createXmlDocument(configFile);
  }

  /**
   * Both loading steps finish before any transform, because MappingTransformer reads the complete
   * CFC-to-entity map. Hand-written documents come first in each datasource's list. The config XML
   * applies only to the default datasource. Properties are set after the XML and the mappings, so
   * a property with the same key replaces the value from the XML.
   */
  private void buildConfiguration(Document configDoc, String[] cfcLocations, boolean autogen)
  {
    Map<String, List<Document>> datasourceVsMapDocuments = new CaseInsensitiveMap();
    this.hibernateMapFiles = new HashMap();

    loadHBMFiles(configDoc, cfcLocations, datasourceVsMapDocuments);
    if (autogen) {
      generateAndLoadHBMFilesFromCFCs(cfcLocations, datasourceVsMapDocuments);
    }
    for (Iterator i = datasourceVsMapDocuments.keySet().iterator(); i.hasNext(); ) {
      String datasource = (String)i.next();
      Configuration hibernateConfig = new Configuration();

      if ((configDoc != null) && (datasource.equalsIgnoreCase(this.ormSettings.getDataSource()))) {
        hibernateConfig.configure(configDoc);
      }
      List<Document> documents = datasourceVsMapDocuments.get(datasource);

      for (Document mapDoc : documents) {
        MappingTransformer transformer = new MappingTransformer(mapDoc, this.cfcNameVsEntityName);
        transformer.transform();
        hibernateConfig.addDocument(mapDoc);
      }

      setConfigurationProperties(hibernateConfig, datasource);

      this.datasourceVsConfigurationMap.put(datasource, hibernateConfig);
    }
  }

  /**
   * Records each class mapping, and the subclasses its iterator returns, against this datasource;
   * getDataSource(String) reads the result.
   */
  private void populateEntityNameDatasourceMap(Configuration config, String datasource)
  {
    Iterator classMappings = config.getClassMappings();
    while (classMappings.hasNext()) {
      PersistentClass persistentClass = (PersistentClass)classMappings.next();
      this.entityNameVsDatasource.put(persistentClass.getEntityName(), datasource);
      if (persistentClass.hasSubclasses()) {
        Iterator subclassIter = persistentClass.getSubclassIterator();
        while (subclassIter.hasNext()) {
          Subclass subClass = (Subclass)subclassIter.next();
          this.entityNameVsDatasource.put(subClass.getEntityName(), datasource);
        }
      }
    }
  }

  /**
   * Stores the datasource name and, for the default datasource only, its credentials as properties
   * of the configuration whose connection provider is set to CFConnectionProvider. Entities are
   * dynamic maps, not Java classes. A dialect short name such as "MySQL" becomes its Hibernate
   * class, and blank catalog or schema values are ignored. The custom "hibernate." settings are
   * added after the earlier values and replace them, but the cache and SQL-log settings set
   * afterwards replace the custom ones in turn.
   */
  private void setConfigurationProperties(Configuration hibernateConfig, String datasource)
  {
    hibernateConfig.setProperty("coldfusion.datasource", datasource);
    if (datasource.equalsIgnoreCase(this.ormSettings.getDataSource()))
    {
      String userName = this.ormSettings.getDatasourceUserName();
      String password = this.ormSettings.getDatasourcePassword();
      if ((userName != null) && (password != null)) {
        hibernateConfig.setProperty("coldfusion.datasource.user", userName);
        hibernateConfig.setProperty("coldfusion.datasource.password", password);
      }
    }

    hibernateConfig.setProperty("hibernate.connection.provider_class", CFConnectionProvider.class.getName());

    hibernateConfig.setProperty("hibernate.default_entity_mode", "dynamic-map");
    String dialectValue = this.ormSettings.getDialect(datasource);
    if (dialectValue != null) {
      String dialectProp = DIALECT_MAP.get(dialectValue);
      dialectValue = dialectProp != null ? dialectProp : dialectValue;
      hibernateConfig.setProperty("hibernate.dialect", dialectValue);
    }
    String defaultCatalog = this.ormSettings.getDefaultCatalog(datasource);
    if ((defaultCatalog != null) && (defaultCatalog.trim().length() > 0)) {
      hibernateConfig.setProperty("hibernate.default_catalog", defaultCatalog.trim());
    }
    String defaultSchema = this.ormSettings.getDefaultSchema(datasource);
    if ((defaultSchema != null) && (defaultSchema.trim().length() > 0)) {
      hibernateConfig.setProperty("hibernate.default_schema", defaultSchema.trim());
    }

    hibernateConfig.addProperties(this.ormSettings.getCustomSettings("hibernate."));

    if (this.ormSettings.isSecondaryCacheEnabled()) {
      hibernateConfig.setProperty("hibernate.cache.use_second_level_cache", "true");
      addCacheConfiguration(hibernateConfig, datasource);
    } else {
      hibernateConfig.setProperty("hibernate.cache.use_second_level_cache", "false");
    }
    if (this.ormSettings.isSqlLogEnabled()) {
      hibernateConfig.setProperty("hibernate.show_sql", "true");
      hibernateConfig.setProperty("hibernate.format_sql", "true");
    }
  }

  /**
   * Registers names for each generated document, so a duplicate with a hand-written mapping
   * throws. Generated documents are appended to the datasource's existing list, or become its
   * list.
   */
  private void generateAndLoadHBMFilesFromCFCs(String[] cfcLocations, Map<String, List<Document>> datasourceVsMapDocuments)
  {
    Map<String, List<Document>> cfcHbmDocumentMap = generateHbmDocFromCFCs(cfcLocations);
    for (String datasource : cfcHbmDocumentMap.keySet())
    {
      List<Document> cfcHbmDocList = cfcHbmDocumentMap.get(datasource);
      for (Document cfcHbmDoc : cfcHbmDocList) {
        buildEntityNameCFCNameMap(cfcHbmDoc);
      }
      List<Document> hbmDocs = datasourceVsMapDocuments.get(datasource);
      if (hbmDocs != null)
        hbmDocs.addAll(cfcHbmDocList);
      else
        datasourceVsMapDocuments.put(datasource, cfcHbmDocList);
    }
  }

  /**
   * Needs the current request's page context to read component metadata. Each file is parsed and
   * its names are registered, and its first "cfc:" class is used to read the component's
   * datasource attribute. A file without one goes to the default datasource, and its timestamp is
   * recorded for reload checks.
   */
  private void loadHBMFiles(Document doc, String[] cfcLocations, Map<String, List<Document>> datasourceVsMapDocuments) {
    NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
    Set mapFiles = getHbmFiles(doc, cfcLocations);
    for (Iterator i = mapFiles.iterator(); i.hasNext(); ) {
      File mapFile = (File)i.next();
      Document mappedFileDoc = createXmlDocument(mapFile);
      buildEntityNameCFCNameMap(mappedFileDoc);

      String cfcName = getCFCNameFromTheDoc(mappedFileDoc);

      String datasource = null;
      if (cfcName != null)
      {
        try {
          AttributeCollection metadata = (AttributeCollection)MetadataUtils.getComponentMetadata(cfcName, pageContext, null);
          datasource = (String)metadata.get("datasource");
        } catch (Throwable th) {
          // Any failure while reading component metadata is wrapped and stops the whole load.
          throw new RuntimeWrapper(th);
        }

      }

      populateDatasourceVsMapFileDoc(datasource, mappedFileDoc, datasourceVsMapDocuments);

      this.hibernateMapFiles.put(mapFile, Long.valueOf(mapFile.lastModified()));
    }
  }

  /**
   * A null datasource means the default one. The list is always put back, so a newly created list
   * is stored as well.
   */
  private void populateDatasourceVsMapFileDoc(String datasource, Document mappedFileDoc, Map<String, List<Document>> datasourceVsmapDocuments)
  {
    if (datasource == null)
      datasource = this.ormSettings.getDataSource();

    List documents = datasourceVsmapDocuments.get(datasource);
    if (documents == null) {
      documents = new ArrayList();
    }

    documents.add(mappedFileDoc);
    datasourceVsmapDocuments.put(datasource, documents);
  }

  /**
   * Uses the default datasource from the settings.
   */
  @Override
  public SessionFactory getSessionFactory()
  {
    return getSessionFactory(this.ormSettings.getDataSource());
  }

  @Override
  public SessionFactory getSessionFactory(String datasource)
  {
    // Fast path without locking: a cached factory is returned when auto-rebuild is off or the
    // server uses a trusted cache. Otherwise the synchronized path runs.
    if (((!this.ormSettings.shouldAutoRebuild()) || (ServiceFactory.getRuntimeService().isTrustedCache() == true)) && (
      this.datasourceVsSessionFactoryMap.get(datasource) != null)) {
      return this.datasourceVsSessionFactoryMap.get(datasource);
    }
    return _getSessionFactory(datasource);
  }

  /**
   * Checks the map again under the lock. After close has emptied the configurations, the whole
   * initialization runs again before this one datasource is built. Other datasources stay unbuilt
   * until they are requested.
   */
  private synchronized SessionFactory _getSessionFactory(String datasource)
  {
    SessionFactory sessionFactory = this.datasourceVsSessionFactoryMap.get(datasource);

    if (sessionFactory == null) {
      if (this.datasourceVsConfigurationMap.size() == 0) {
        initHibernateConfiguration();
      }
      sessionFactory = buildSessionFactory(datasource);
    }
    return sessionFactory;
  }

  /**
   * Returns true only with auto-rebuild on and some recorded mapping file or CFC modified after
   * its snapshot. A deleted file has lastModified 0, so it does not count.
   */
  private boolean isMappingsReloadNeeded()
  {
    if (!this.ormSettings.shouldAutoRebuild()) {
      return false;
    }

    if (this.hibernateMapFiles != null) {
      for (File file : this.hibernateMapFiles.keySet()) {
        if (file.lastModified() > this.hibernateMapFiles.get(file).longValue()) {
          return true;
        }
      }
    }

    if (this.annotatedCFCs != null) {
      for (File file : this.annotatedCFCs.keySet()) {
        if (file.lastModified() > this.annotatedCFCs.get(file).longValue()) {
          return true;
        }

      }

    }

    return false;
  }

  public Map<String, String> getCFCEntityNameMap() {
    return this.cfcNameVsEntityName;
  }

  public Map<String, String> getEntityNameVsCFCName() {
    return this.entityNameVsCfcName;
  }

  public String getEntityName(String cfcName) {
    return this.cfcNameVsEntityName.get(cfcName);
  }

  /**
   * Returns the entity name as stored, because lookups ignore case. For example, "user" gives CFC
   * "model.User", which gives "User". Unknown names give null.
   */
  public String getExactEntityName(String entityName) {
    String cfcName = this.entityNameVsCfcName.get(entityName);
    if (cfcName == null) {
      return null;
    }
    return this.cfcNameVsEntityName.get(cfcName);
  }

  @Override
  public String getCFCName(String entityName) {
    return this.entityNameVsCfcName.get(entityName);
  }

  /**
   * Returns null when the entity's datasource or factory is unknown or Hibernate has no metadata
   * for it. Null results are not cached, so a call after the factory is built can succeed.
   */
  public CFCMetadata getCFCMetadataForEntity(String entityName) {
    CFCMetadataImpl cfcMetadata = this.metaDataMap.get(entityName);
    if (cfcMetadata == null) {
      String datasource = this.entityNameVsDatasource.get(entityName);
      if (datasource == null)
        return null;

      SessionFactory sessionFactory = this.datasourceVsSessionFactoryMap.get(datasource);
      if (sessionFactory == null) {
        return null;
      }
      ClassMetadata classMetadata = sessionFactory.getClassMetadata(entityName);
      if (classMetadata == null) {
        return null;
      }
      Configuration configuration = this.datasourceVsConfigurationMap.get(datasource);
      cfcMetadata = new CFCMetadataImpl(classMetadata, configuration.getClassMapping(entityName));
      this.metaDataMap.put(entityName, cfcMetadata);
    }
    return cfcMetadata;
  }

  @Override
  public CFCMetadata getCFCMetadata(String cfcName) {
    String entityName = this.cfcNameVsEntityName.get(cfcName);
    if (entityName == null) {
      return null;
    }
    return getCFCMetadataForEntity(entityName);
  }

  public String getDataSource()
  {
    return this.ormSettings.getDataSource();
  }

  /**
   * Known only once the entity's factory has been built.
   */
  public String getDataSource(String entityName) {
    return this.entityNameVsDatasource.get(entityName);
  }

  /**
   * An entity with no recorded datasource is looked up in the default datasource's configuration.
   */
  public PersistentClass getHibernatePersistenceClass(String entityName)
  {
    if (entityName == null) {
      return null;
    }

    String dataSource = getDataSource(entityName);
    if (dataSource == null) {
      dataSource = getDataSource();
    }
    Configuration hibernateConf = this.datasourceVsConfigurationMap.get(dataSource);
    if (hibernateConf != null) {
      return hibernateConf.getClassMapping(entityName);
    }
    return null;
  }

  /**
   * Checks class, subclass, joined-subclass and union-subclass elements in that order and returns
   * the first "cfc:" name found. Null means the document names no component.
   */
  private String getCFCNameFromTheDoc(Document mappedFileDoc)
  {
    String pakkage = mappedFileDoc.getDocumentElement().getAttribute("package");

    String cfcName = getCFCNameFromTheDoc(mappedFileDoc, "class", pakkage);
    if (cfcName == null) {
      cfcName = getCFCNameFromTheDoc(mappedFileDoc, "subclass", pakkage);
    }
    if (cfcName == null) {
      cfcName = getCFCNameFromTheDoc(mappedFileDoc, "joined-subclass", pakkage);
    }
    if (cfcName == null) {
      cfcName = getCFCNameFromTheDoc(mappedFileDoc, "union-subclass", pakkage);
    }

    return cfcName;
  }

  /**
   * A bare name gets the document's package. For example, package "model" and "cfc:User" give
   * "model.User", while "cfc:a.User" stays "a.User".
   */
  private String getCFCNameFromTheDoc(Document mappedFileDoc, String nodeName, String pakkage)
  {
    NodeList childNodes = mappedFileDoc.getElementsByTagName(nodeName);
    int length = childNodes.getLength();
    for (int i = 0; i < length; i++) {
      Node classNode = childNodes.item(i);
      String className = ((Element)classNode).getAttribute("name");
      if (className.startsWith("cfc:")) {
        String cfcName = className.substring(4);
        if ((pakkage != null) && (pakkage.length() > 0) && (cfcName.indexOf('.') < 0)) {
          cfcName = pakkage + '.' + cfcName;
        }
        return cfcName;
      }
    }

    return null;
  }

  /**
   * Unlike the lookup above, every matching element under all four tags is registered.
   */
  private void buildEntityNameCFCNameMap(Document mappedFileDoc)
  {
    String pakkage = mappedFileDoc.getDocumentElement().getAttribute("package");
    buildEntityNameCFCNameMap(mappedFileDoc, "class", pakkage);
    buildEntityNameCFCNameMap(mappedFileDoc, "subclass", pakkage);
    buildEntityNameCFCNameMap(mappedFileDoc, "joined-subclass", pakkage);
    buildEntityNameCFCNameMap(mappedFileDoc, "union-subclass", pakkage);
  }

  private void buildEntityNameCFCNameMap(Document mappedFileDoc, String nodeName, String pakkage)
  {
    NodeList childNodes = mappedFileDoc.getElementsByTagName(nodeName);
    int length = childNodes.getLength();
    for (int i = 0; i < length; i++)
      buildEntityNameCFCNameMap(childNodes.item(i), pakkage);
  }

  /**
   * Elements whose name lacks the "cfc:" prefix are ignored. The entity name comes from
   * entity-name or, failing that, the last dotted part of the CFC name, so "model.User" gives
   * "User". A repeated entity name, compared ignoring case, throws with the new and the existing
   * CFC.
   */
  private void buildEntityNameCFCNameMap(Node classNode, String pakkage)
  {
    String className = ((Element)classNode).getAttribute("name");
    if (className.startsWith("cfc:")) {
      String cfcName = className.substring(4);
      if ((pakkage != null) && (pakkage.length() > 0) && (cfcName.indexOf('.') < 0)) {
        cfcName = pakkage + '.' + cfcName;
      }
      String entityName = ((Element)classNode).getAttribute("entity-name");
      entityName = entityName.length() == 0 ? getEntityNameForCfcName(cfcName) : entityName;

      if (this.entityNameVsCfcName.containsKey(entityName))
        throw new DuplicateEntityNameException(entityName, cfcName, this.entityNameVsCfcName.get(entityName));
      this.entityNameVsCfcName.put(entityName, cfcName);

      this.cfcNameVsEntityName.put(cfcName, entityName);
    }
  }

  private String getEntityNameForCfcName(String cfcName) {
    int indexOfDot = cfcName.lastIndexOf('.');
    return indexOfDot != -1 ? cfcName.substring(indexOfDot + 1) : cfcName;
  }

  /**
   * With DB mapping on, metadata is opened for the default datasource only, and a failure to open
   * it is ignored, so generation goes on without it. Three passes follow. The first binds each
   * .cfc and keeps persistent ones not already mapped by hand. The second resolves relationships
   * and parent links, which needs every CFC from the first pass. The third builds a document for
   * each CFC and groups it by datasource.
   */
  private Map<String, List<Document>> generateHbmDocFromCFCs(String[] cfcLocation)
  {
    Set cfcFiles = loadFilesFromPaths(cfcLocation, new MyFileFilter(".cfc"));
    boolean appSaveMapping = this.ormSettings.shouldSaveMapping();
    Map hbmDocs = new CaseInsensitiveMap();

    Map<String, DBMetaData> dbMetaDataMap = null;
    try
    {
      if (this.ormSettings.shouldUseDBForMapping()) {
        dbMetaDataMap = new CaseInsensitiveMap();
        String dataSource = getDataSource();
        dbMetaDataMap.put(dataSource, new DBMetaData(dataSource, this.ormSettings.getDatasourceUserName(), this.ormSettings.getDatasourcePassword()));
      }
    }
    catch (SQLException e)
    {
    }

    try
    {
      Map cfcMetaDataMap = new HashMap();
      Map cfcFileMap = new HashMap();

      this.annotatedCFCs = new HashMap();
      for (Iterator i = cfcFiles.iterator(); i.hasNext(); ) {
        File cfcFile = (File)i.next();
        // Application.cfc is never treated as an entity, whatever folder it is in.
        if (cfcFile.getName().equalsIgnoreCase("application.cfc"))
          continue;

        CFPropertyBinder cfc;
        try
        {
          cfc = new CFPropertyBinder(cfcFile.getAbsolutePath(), dbMetaDataMap, this.ormSettings, this.namingStrategy);
        }
        catch (Exception e) {
          // A binding error caused by SQLException always stops generation. Other errors stop it
          // unless skip-on-error is set, in which case the file is logged and skipped.
          if ((e instanceof RuntimeWrapper)) {
            RuntimeWrapper rte = (RuntimeWrapper)e;
            if ((rte.getRootCause() instanceof SQLException)) {
              throw rte.getRootCause();
            }
          }
          if (!this.ormSettings.shouldSkipCFCWithError()) {
            throw e;
          }
          CFLogs.APPLICATION_LOG.error("Skipping file " + cfcFile.getAbsolutePath() + " as it has errors", e);
          continue;
        }
        // A CFC already mapped by a hand-written .hbmxml is not generated again, which avoids a
        // duplicate entity error.
        if (this.cfcNameVsEntityName.containsKey(cfc.getCFCName()))
          continue;
        if (!cfc.isPersistent())
          continue;
        CFCPersistenceMetadata cfcPersistenceMetadata = cfc.getCFCPersistenceMetadata();
        if (cfcPersistenceMetadata == null) {
          continue;
        }
        cfcMetaDataMap.put(cfc.getCFCName(), cfcPersistenceMetadata);
        cfcFileMap.put(cfc.getCFCName(), cfcFile);

        this.annotatedCFCs.put(cfcFile, Long.valueOf(cfcFile.lastModified()));
      }

      for (Iterator i = cfcMetaDataMap.keySet().iterator(); i.hasNext(); ) {
        String cfc = (String)i.next();
        CFCPersistenceMetadata cfcPmd = (CFCPersistenceMetadata)cfcMetaDataMap.get(cfc);
        String cfcDatasource = cfcPmd.getDatasource();
        // Only the default datasource has metadata here, so CFCs on other datasources resolve with
        // null.
        DBMetaData dbMetaData = dbMetaDataMap == null ? null : dbMetaDataMap.get(cfcDatasource);
        cfcPmd.resolveRelationships(cfcMetaDataMap, dbMetaData);

        String parentCfcName = cfcPmd.getParentCfcName();
        if (parentCfcName != null) {
          cfcPmd.setParentCFCPmd((CFCPersistenceMetadata)cfcMetaDataMap.get(parentCfcName), dbMetaData);
        }
      }

      for (Iterator i = cfcMetaDataMap.keySet().iterator(); i.hasNext(); ) {
        String cfc = (String)i.next();
        CFCPersistenceMetadata cfcPmd = (CFCPersistenceMetadata)cfcMetaDataMap.get(cfc);
        String cfcDatasource = cfcPmd.getDatasource();
        DBMetaData dbMetaData = dbMetaDataMap == null ? null : dbMetaDataMap.get(cfcDatasource);
        HBMBuilder builder = new HBMBuilder(cfcPmd, dbMetaData);
        Document document = builder.build();
        populateDatasourceVsMapFileDoc(cfcDatasource, document, hbmDocs);

        // A CFC's own setting, when present, overrides the app setting; only "true" or "yes" (any
        // case) count as true.
        boolean saveMapping = appSaveMapping;
        if (cfcPmd.getSaveMapping() != null) {
          saveMapping = (cfcPmd.getSaveMapping().equalsIgnoreCase("true")) || (cfcPmd.getSaveMapping().equalsIgnoreCase("yes"));
        }

        if (saveMapping)
          saveDocument(document, (File)cfcFileMap.get(cfc));
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Throwable th) {
      throw new MappingGenerationException(th);
    }
    finally
    {
      if (dbMetaDataMap != null)
        for (DBMetaData dbMetaData : dbMetaDataMap.values())
          dbMetaData.close();
    }
    return hbmDocs;
  }

  /**
   * Every configured datasource gets a factory before the binders receive this object. A file that
   * fails is printed and skipped. The index hierarchy graph is built once, after all search
   * metadata has been added.
   */
  public void buildSearchMetadata() {
    for (String datasource : this.datasourceVsConfigurationMap.keySet()) {
      getSessionFactory(datasource);
    }

    String[] cfcLocation = this.ormSettings.getCFCLocation();
    if ((cfcLocation == null) || (cfcLocation.length == 0)) {
      cfcLocation = new String[] { this.appLocation };
    }

    Set cfcFiles = loadFilesFromPaths(cfcLocation, new MyFileFilter(".cfc"));
    for (Iterator i = cfcFiles.iterator(); i.hasNext(); ) {
      File cfcFile = (File)i.next();
      if (cfcFile.getName().equalsIgnoreCase("application.cfc"))
        continue;
      try {
        SearchPropertyBinder searchBinder = new SearchPropertyBinder(cfcFile.getAbsolutePath(), this.ormSettings, this);
        if (searchBinder.isIndexable()) {
          CFCSearchMetadata searchMetadata = searchBinder.getCFCSearchMetadata();
          ORMSearchManager.getCurrentSearchFactory().addCFCSearchMetadata(searchMetadata.getEntityName(), searchMetadata);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    ORMSearchManager.getCurrentSearchFactory().buildIndexHierarchyGraph();
  }

  /**
   * The mapping is written next to the CFC, named after the text before the first dot: "User.cfc"
   * gives "User.hbmxml". The Hibernate 3.0 mapping DOCTYPE is added. Write errors are logged and
   * not thrown.
   */
  private void saveDocument(Document document, File cfcfile)
  {
    String cfcname = cfcfile.getName();
    cfcname = cfcname.substring(0, cfcname.indexOf('.'));

    File hbmFile = VFSFileFactory.getFileObject(cfcfile.getParentFile(), cfcname + ".hbmxml");

    OutputFormat format = XmlUtils.createDefaultFormat();
    format.setDoctype("-//Hibernate/Hibernate Mapping DTD 3.0//EN", "http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");

    OutputStream fos = null;
    try
    {
      fos = VFSFileFactory.getOutputStream(hbmFile);
      XmlUtils.saveDocument(document, format, fos);
    }
    catch (IOException e) {
      CFLogs.APPLICATION_LOG.error(e);
    } finally {
      if (fos != null)
        try {
          fos.close();
        }
        catch (IOException e)
        {
        }
    }
  }

  /**
   * Mappings listed in the config take precedence. The locations are scanned for .hbmxml files
   * only when there is no config or it lists none that resolve.
   */
  private Set<File> getHbmFiles(Document doc, String[] cfcLocations)
  {
    Set mapFiles = null;
    if (doc == null) {
      mapFiles = new HashSet();
    } else {
      mapFiles = getHbmFilesFromConfig(doc);
    }

    if (mapFiles.size() == 0) {
      mapFiles.addAll(loadFilesFromPaths(cfcLocations, new MyFileFilter(".hbmxml")));
    }

    return mapFiles;
  }

  /**
   * A single location equal to the app root also scans custom mappings. Otherwise a path with a
   * leading '/' is first tried as a web path and falls back to the literal path when that does not
   * exist. A relative path is resolved against the app location. A location that does not exist
   * raises CFCLocationNotFoundException.
   */
  private Set<File> loadFilesFromPaths(String[] cfcLocations, FileFilter filter) {
    if ((cfcLocations.length == 1) && (cfcLocations[0].equals(this.appLocation))) {
      return loadFilesFromApplication(this.appLocation, filter);
    }

    Set files = new HashSet();
    FusionContext context = FusionContext.getCurrent();
    for (int i = 0; i < cfcLocations.length; i++)
    {
      String path = cfcLocations[i];
      if (cfcLocations[i].charAt(0) == '/') {
        path = context.getRealPath(cfcLocations[i]);

        File f = VFSFileFactory.getFileObject(path);

        if (!f.exists()) {
          path = cfcLocations[i];
        }
      }

      File f = VFSFileFactory.getFileObject(path);

      if (!f.isAbsolute()) {
        f = new File(this.appLocation, cfcLocations[i]);
      }

      if (!f.exists()) {
        throw new CFCLocationNotFoundException(f.getAbsolutePath());
      }

      searchAndAddMapping(f, files, filter);
    }

    return files;
  }

  /**
   * Scans the app directory and every custom mapping that is a directory.
   */
  private Set<File> loadFilesFromApplication(String appLocation, FileFilter filter)
  {
    Set files = new HashSet();
    searchAndAddMapping(new File(appLocation), files, filter);

    Map appMappings = FusionContext.getCurrent().getApplicationCustomMappings();

    if (appMappings != null) {
      Collection<String> collection = appMappings.values();
      for (String mapping : collection) {
        File mappedDir = VFSFileFactory.getFileObject(mapping);
        if (mappedDir.isDirectory()) {
          searchAndAddMapping(mappedDir, files, filter);
        }
      }
    }
    return files;
  }

  /**
   * Recursive walk. The filter lets directories through so subfolders are visited. Files are
   * canonicalized, so a file reached through two paths appears once. A null listing (not a
   * directory, or unreadable) adds nothing.
   */
  private void searchAndAddMapping(File directory, Set<File> list, FileFilter filter)
  {
    File[] files = directory.listFiles(filter);

    if (files == null) {
      return;
    }

    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      if (f.isDirectory())
        searchAndAddMapping(f, list, filter);
      else
        list.add(Utils.getCanonicalFile(f));
    }
  }

  /**
   * Reads the mapping elements of the first session-factory. They are walked backwards because
   * each one handled is removed from the live NodeList. Removing them keeps Hibernate's configure
   * from loading them itself, since they are added as documents instead. Elements without a file
   * attribute stay in place.
   */
  private Set<File> getHbmFilesFromConfig(Document doc)
  {
    Set mappingFileList = new HashSet();

    Element rootElement = doc.getDocumentElement();

    Element sessionFactoryNode = (Element)rootElement.getElementsByTagName("session-factory").item(0);

    NodeList mappings = sessionFactoryNode.getElementsByTagName("mapping");

    int length = mappings.getLength();
    for (int i = length - 1; i >= 0; i--) {
      Element mappingNode = (Element)mappings.item(i);
      String mappingFileStr = mappingNode.getAttribute("file");
      if ((mappingFileStr == null) || (mappingFileStr.length() == 0)) {
        continue;
      }

      // An absolute path is kept without an existence check. A relative one is tried under the app
      // location, then through custom mappings, and is dropped silently if neither exists.
      if (new File(mappingFileStr).isAbsolute())
        mappingFileList.add(new File(mappingFileStr));
      else {
        File mappingFile = new File(this.appLocation, mappingFileStr);
        if (mappingFile.exists()) {
          mappingFileList.add(mappingFile);
        } else {
          Map appMappings = FusionContext.getCurrent().getApplicationCustomMappings();
          String mappedPath = null;
          if (appMappings != null) {
            mappedPath = getMappedPath(mappingFileStr, appMappings);
            if (mappedPath != null) {
              File mappedFile = VFSFileFactory.getFileObject(mappedPath);
              if (mappedFile.exists())
                mappingFileList.add(mappedFile);
            }
          }
        }
      }
      mappingNode.getParentNode().removeChild(mappingNode);
    }

    return mappingFileList;
  }

  /**
   * Longest-prefix lookup in the custom mappings, returning a canonical path or null. For example,
   * "/orm/hbm/User.hbmxml" with "/orm" mapped to "/srv/orm" tries the full path, then "/orm/hbm",
   * then "/orm", and gives "/srv/orm/hbm/User.hbmxml". Once only the leading '/' is left, the "/"
   * mapping is tried, and a path with no '/' gives null.
   */
  private String getMappedPath(String relPath, Map mappings) {
    String prefix = relPath;
    String real = (String)mappings.get(relPath);
    while (real == null) {
      int slash = prefix.lastIndexOf('/');
      if (slash == -1)
        return null;
      if (slash != 0) {
        prefix = prefix.substring(0, slash);
        real = (String)mappings.get(prefix);
      } else {
        real = (String)mappings.get("/");
        prefix = "";
      }
      if (real != null) {
        real = real + relPath.substring(slash);
      }
    }

    real = Utils.getCanonicalPath(real);
    return real;
  }

  /**
   * Parses with Hibernate's DTD resolver, so mapping DTDs are resolved by it. Any failure becomes
   * ConfigParseException.
   */
  private Document createXmlDocument(File configFile) {
    try {
      return XmlUtils.getDocument(configFile, XMLHelper.DEFAULT_DTD_RESOLVER, true);
    } catch (Exception e) {
      throw new ConfigParseException(e);
    }
  }

  /**
   * Each factory is closed and the EhCache manager of the same name, "_ORM_<app>_<datasource>", is
   * shut down. A HibernateException is ignored so the remaining factories still close. Emptying
   * the configurations makes the next _getSessionFactory rebuild everything.
   */
  public void close() {
    SessionFactory sessionFactory = null;
    for (Iterator i = this.datasourceVsSessionFactoryMap.keySet().iterator(); i.hasNext(); ) {
      Object datasource = i.next();
      sessionFactory = this.datasourceVsSessionFactoryMap.get(datasource.toString());
      try {
        sessionFactory.close();
        CacheManager cacheManager = CacheManager.getCacheManager("_ORM_" + this.appName + "_" + datasource);

        if (cacheManager != null)
          cacheManager.shutdown();
      }
      catch (HibernateException e)
      {
      }
    }
    this.datasourceVsSessionFactoryMap.clear();
    this.datasourceVsConfigurationMap.clear();
    this.entityNameVsDatasource.clear();
  }

  /**
   * Runs once per class load. It fills both lookup tables and attaches an appender that sends
   * Hibernate's SQL logger output through ORMLogWriter.
   */
  static
  {
    DIALECT_MAP.put("DB2", "org.hibernate.dialect.DB2Dialect");
    DIALECT_MAP.put("DB2AS400", "org.hibernate.dialect.DB2400Dialect");
    DIALECT_MAP.put("DB2OS390", "org.hibernate.dialect.DB2390Dialect");
    DIALECT_MAP.put("PostgreSQL", "org.hibernate.dialect.PostgreSQLDialect");
    DIALECT_MAP.put("MySQL", "org.hibernate.dialect.MySQLDialect");
    DIALECT_MAP.put("MySQLwithInnoDB", "org.hibernate.dialect.MySQLInnoDBDialect");
    DIALECT_MAP.put("MySQLwithMyISAM", "org.hibernate.dialect.MySQLMyISAMDialect");
    DIALECT_MAP.put("Oracle8i", "org.hibernate.dialect.Oracle8iDialect");
    DIALECT_MAP.put("Oracle9i", "org.hibernate.dialect.Oracle9iDialect");
    DIALECT_MAP.put("Oracle10g", "org.hibernate.dialect.Oracle10gDialect");
    DIALECT_MAP.put("Sybase", "org.hibernate.dialect.SybaseDialect");
    DIALECT_MAP.put("SybaseAnywhere", "org.hibernate.dialect.SybaseAnywhereDialect");
    DIALECT_MAP.put("MicrosoftSQLServer", "org.hibernate.dialect.SQLServerDialect");
    DIALECT_MAP.put("Informix", "org.hibernate.dialect.InformixDialect");
    DIALECT_MAP.put("Derby", "org.hibernate.dialect.DerbyDialect");

    CACHE_PROVIDERS.put("EhCache", "org.hibernate.cache.ehcache.EhCacheRegionFactory");
    CACHE_PROVIDERS.put("ConcurrentHashMap", "org.hibernate.testing.cache.CachingRegionFactory");
    CACHE_PROVIDERS.put("Infinispan", "org.hibernate.cache.infinispan.InfinispanRegionFactory");

    Logger hibernateLogger = Logger.getLogger("org.hibernate.SQL");
    Layout layout = new PatternLayout("%d [%t] Hibernate %-5p %c - %m%n");
    WriterAppender appender = new WriterAppender(layout, new ORMLogWriter());
    hibernateLogger.addAppender(appender);
  }

  /**
   * Accepts every directory so the recursive scan can descend. Files are matched on the lowercased
   * name, so ".cfc" also matches "User.CFC".
   */
  private static class MyFileFilter
    implements FileFilter
  {
    private String extension;

    MyFileFilter(String extension)
    {
      this.extension = extension;
    }

    @Override
    public boolean accept(File file)
    {
      if (file.isDirectory()) {
        return true;
      }

      return file.getName().toLowerCase().endsWith(this.extension);
    }
  }

  public static class InvalidCacheProviderException extends NeoException
  {
    public String cacheProvider;

    public InvalidCacheProviderException(String cacheProvider)
    {
      this.cacheProvider = cacheProvider;
    }
  }

  /**
   * Carries the script file name, the line number within it, the failing statement and the
   * driver's message.
   */
  public static class ScriptImportException extends ApplicationException
  {
    public String file;
    public int lineNo;
    public String sqlExMsg;
    public String sql;

    public ScriptImportException(SQLException sqlEx, String file, int lineNo, String sql)
    {
      super(sqlEx);
      this.sql = sql;
      this.sqlExMsg = sqlEx.getMessage();
      this.file = file;
      this.lineNo = lineNo;
    }
  }

  /**
   * cfc1 is the CFC being registered and cfc2 the one that already holds the entity name.
   */
  public static class DuplicateEntityNameException extends NeoException
  {
    public String entityName;
    public String cfc1;
    public String cfc2;

    public DuplicateEntityNameException(String entityName, String cfc1, String cfc2)
    {
      this.entityName = entityName;
      this.cfc1 = cfc1;
      this.cfc2 = cfc2;
    }
  }

  /**
   * Holds every error from the schema run alongside the one chosen as root cause.
   */
  public static class SchemaExportException extends ApplicationException
  {
    private List exceptions;

    public SchemaExportException(Throwable ex, List exceptions)
    {
      super(ex);
      this.exceptions = exceptions;
    }

    @Override
    public String getDetail()
    {
      // For a Hibernate root cause, only an SQLException cause's message and, for a JDBCException,
      // the failing SQL are shown. Any other root cause shows its own message.
      StringBuilder buff = new StringBuilder();
      if ((this.rootCause instanceof HibernateException)) {
        HibernateException hibernateException = (HibernateException)this.rootCause;
        Throwable cause = hibernateException.getCause();

        if ((cause != null) && ((cause instanceof SQLException))) {
          buff.append(cause.getMessage());
        }
        if (((this.rootCause instanceof JDBCException)) && (((JDBCException)this.rootCause).getSQL() != null)) {
          buff.append(" SQL : ").append(((JDBCException)this.rootCause).getSQL());
        }
      } else {
        buff.append(this.rootCause.getMessage());
      }

      // The list is shown only with more than one error. It is rendered as HTML under a localized
      // heading and skips the root cause by identity.
      if ((this.exceptions != null) && (this.exceptions.size() > 1)) {
        buff.append(RB.getString(this, "otherErrors"));
        buff.append("<ul>");

        for (int i = 0; i < this.exceptions.size(); i++) {
          Throwable th = (Throwable)this.exceptions.get(i);
          if (th != this.rootCause) {
            buff.append("<li>").append(th.getMessage()).append("</li>");
          }
        }
        buff.append("</ul>");
      }

      return buff.toString();
    }
  }

  /**
   * Wraps connection and metadata failures raised while the configuration talks to a datasource.
   */
  public static class ConnectionException extends NeoException
  {
    public ConnectionException(Throwable ex)
    {
      super(ex);
    }
  }

  /**
   * Holds the absolute path that was looked up, so a relative location shows where it was
   * resolved.
   */
  public static class CFCLocationNotFoundException extends NeoException
  {
    public String path;

    public CFCLocationNotFoundException(String path)
    {
      this.path = path;
    }
  }

  /**
   * Holds the absolute path that was looked up.
   */
  public static class SqlScriptFileNotFoundException extends NeoException
  {
    public String sqlscriptFile;

    public SqlScriptFileNotFoundException(String sqlscriptFile)
    {
      this.sqlscriptFile = sqlscriptFile;
    }
  }

  /**
   * Wraps failures from CFC mapping generation and cache config file creation.
   */
  public static class MappingGenerationException extends NeoException
  {
    public MappingGenerationException(Throwable ex)
    {
      super(ex);
    }
  }

  public static class DatasourceNotFoundException extends NeoException
  {
    public String datasource;

    public DatasourceNotFoundException(String datasource)
    {
      this.datasource = datasource;
    }
  }

  public static class DatasourceUndefinedException extends NeoException
  {
  }

  /**
   * Holds the config path as it was set, not the resolved one.
   */
  public static class ConfigNotFoundException extends NeoException
  {
    public String file;

    public ConfigNotFoundException(String file)
    {
      this.file = file;
    }
  }

  /**
   * Wraps any parse failure of the config or a mapping file.
   */
  public static class ConfigParseException extends NeoException
  {
    public ConfigParseException(Throwable e)
    {
      super(e);
    }
  }
}
