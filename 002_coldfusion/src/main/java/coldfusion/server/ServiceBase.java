/*
 * Provides the shared base for server services that keep their configuration in WDDX-serialized
 * files. start obtains a logger, calls the subclass's load and, when watching is enabled,
 * registers with the watch service so filesModified can reload after outside edits. Reads and
 * writes go through deserialize and serialize, which run privileged, take a file lock only when
 * checkLock allows, and keep a .bak copy beside the file for recovery. The lastmodified timestamp
 * links the two: each write records the file's time, and only files newer than it trigger load.
 */
package coldfusion.server;

import coldfusion.log.Logger;
import coldfusion.util.FileLock;
import coldfusion.util.IOUtils;
import coldfusion.watch.Watcher;
import coldfusion.wddx.WddxDeserializationException;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class ServiceBase implements Service, ConfigMapListener, Watcher.Listener {
  /**
   * Null when the logging service could not be obtained at start; every logging path checks it and
   * then either prints to standard output or stays silent.
   */
  private Logger logger;
  protected Map rb;
  /**
   * Timestamp of the config file after the last write by doSerialize, or of the backup when a
   * write failed. It stays 0 until the first write, so any existing file counts as newer in
   * filesModified.
   */
  private long lastmodified;
  /**
   * Must be set before start, because it gates registration with the watch service and, through
   * checkLock, file locking.
   */
  private boolean enableWatch;
  private List watchFileList;
  protected List serviceListners;

  /**
   * Any failure getting the logger, including the factory's ServiceNotAvailableException, leaves
   * logger null instead of aborting start.
   */
  public void start() throws ServiceException {
    try {
      LoggingService service = ServiceFactory.getLoggingService();
      this.logger = service.getLogger(getLoggerName());
    } catch (Throwable t) {
      this.logger = null;
    }
    load();
    registerWithWatchService();
  }

  public void stop() throws ServiceException {
    unregisterWithWatchService();
  }

  /**
   * stop only unregisters from the watch service; start then fetches the logger again, reloads and
   * registers again.
   */
  public void restart() throws ServiceException {
    stop();
    start();
  }

  public int getStatus() {
    return 4;
  }

  /**
   * Hooks for subclasses; the base versions do nothing, so mapModified and filesModified have no
   * effect unless store and load are overridden.
   */
  public void load() throws ServiceException {
  }

  public void store() throws ServiceException {
  }

  /**
   * Runs the read inside AccessController.doPrivileged so file access is checked against this
   * code's permissions; failures surface as ParsingConfigFileException.
   */
  public final Object deserialize(final File path) {
    return AccessController.doPrivileged(new PrivilegedAction() {
          @Override
      public Object run() {
        return doDeserialize(path);
      }
    });
  }

  /**
   * Synchronized on the service instance, as doSerialize is, so one service's reads and writes
   * never overlap; the FileLock is taken only when checkLock allows it.
   */
  private synchronized Object doDeserialize(File file) {
    boolean doLock = checkLock();
    FileLock lock = new FileLock(file.getParent(), file.getName());
    try {
      if (doLock)
        lock.obtain();
      WddxDeserializer deserializer = new WddxDeserializer();

      InputSource source = new InputSource(new FileReader(file));
      return deserializer.deserialize(source);
    } catch (Exception ex) {
      String name = file.getName();
      // Only files whose names start with neo- get backup recovery; any other parse failure is
      // rethrown at once.
      if (!name.startsWith("neo-"))
        throw new ParsingConfigFileException(file.getAbsolutePath(), ex);
      // fall back to the ".bak" copy kept next to the config file
      File path = file.getParentFile();
      // Replaces the last .xml to find the backup, e.g. neo-runtime.xml becomes neo-runtime.bak in
      // the same directory.
      int index = name.lastIndexOf(".xml");
      name = name.substring(0, index) + ".bak";
      File backup = new File(path, name);
      // A missing or empty backup cannot help, so the original parse error is reported.
      if (!backup.exists() || backup.length() <= 0L)
        throw new ParsingConfigFileException(file.getAbsolutePath(), ex);
      // The broken file is deleted and the backup renamed into its place, so the .bak copy is
      // consumed; the next serialize of a non-empty file recreates it.
      file.delete();
      backup.renameTo(file);
      if (this.logger != null) {
        this.logger.error(ex);
      } else {
        ex.printStackTrace();
      }
      // Only one retry: if the restored copy also fails to parse, that second error is thrown.
      try {
        WddxDeserializer deserializer = new WddxDeserializer();

        InputSource source = new InputSource(new FileReader(file));
        return deserializer.deserialize(source);
      } catch (Exception e) {
        throw new ParsingConfigFileException(file.getAbsolutePath(), e);
      }
    } finally {
      if (doLock) {
        lock.release();
      }
    }
  }

  /**
   * Locking applies only when this service enabled watching and the watch service reports watching
   * enabled; an unregistered watch service means no locking.
   */
  private boolean checkLock() {
    try {
      WatchService ws = ServiceFactory.getWatchService();
      return (this.enableWatch && ws.isWatchEnabled());
    } catch (ServiceFactory.ServiceNotAvailableException e) {
      return false;
    }
  }

  /**
   * Also used by doSerialize; any serializer failure becomes an unchecked ServiceRuntimeException.
   */
  public final String serialize(Object obj) {
    try {
      WddxSerializer ws = new WddxSerializer();
      StringWriter sw = new StringWriter();
      ws.serialize(obj, sw);
      return sw.toString();
    } catch (Exception ex) {
      throw new ServiceRuntimeException(ex);
    }
  }

  public final void serialize(final Object obj, final File file) {
    AccessController.doPrivileged(new PrivilegedAction() {
          @Override
      public Object run() {
        doSerialize(obj, file);
        return null;
      }
    });
  }

  private synchronized void doSerialize(Object obj, File file) {
    FileWriter fwriter = null;
    BufferedWriter out = null;
    try {
      // Canonicalizing first makes different spellings of one path produce the same lock and
      // backup location.
      file = file.getCanonicalFile();
    } catch (IOException ex) {
      throw new ServiceRuntimeException(ex);
    }
    File path = file.getParentFile();
    String backupfilename, name = file.getName();
    boolean doLock = checkLock();
    FileLock lock = new FileLock(file.getParent(), name);
    try {
      if (doLock)
        lock.obtain();

      int index = name.lastIndexOf(".xml");
      // e.g. neo-mail.xml gets the backup neo-mail.bak.
      backupfilename = name.substring(0, index) + ".bak";
      File backup = new File(path, backupfilename);
      // An empty or absent file reports length 0 and is not copied, so an earlier good backup is
      // not overwritten with nothing.
      if (file.length() > 0L)
        IOUtils.copyFile(file, backup);
      try {
        // Opening with append false truncates the file, which is why the backup is made before
        // this point.
        fwriter = new FileWriter(file, false);
        out = new BufferedWriter(fwriter);

        String data = serialize(obj);
        // Empty output counts as a failure; the catch below handles it like any other error and
        // restores the backup.
        if (data == null || data.length() == 0)
          throw new WritingConfigFileException(file.getAbsolutePath());
        out.write(data);
        out.flush();
      } catch (Throwable ex) {
        // restore the previous contents from the backup
        if (backup.length() > 0L)
          IOUtils.copyFile(backup, file);
        // If the writer had been opened, the finally block below replaces this with the file's own
        // time.
        this.lastmodified = backup.lastModified();
        throw new ServiceRuntimeException(ex);
      } finally {
        if (out != null) {
          out.close();
          // Reading the time after close records the written file's final timestamp, so a watch
          // callback for this same write finds nothing newer and does not reload.
          this.lastmodified = file.lastModified();
        }
        if (fwriter != null)
          fwriter.close();
      }
    } catch (IOException e) {
      throw new ServiceRuntimeException(e);
    } finally {
      if (doLock) {
        lock.release();
      }
    }
  }

  /**
   * Subclasses override to log under their own category.
   */
  protected String getLoggerName() {
    return "coldfusion.server";
  }

  /**
   * Always returns true; without a logger the message goes to standard output. warning and debug
   * follow the same pattern.
   */
  protected final boolean info(String s) {
    if (this.logger != null) {
      this.logger.info(s);
    } else {
      System.out.println(s);
    }
    return true;
  }

  /**
   * Unlike the File overload, this runs without privileges, locking, backup recovery or wrapping,
   * so parser errors propagate as checked exceptions; the caller keeps ownership of the stream.
   */
  public Object deserialize(InputStream is) throws WddxDeserializationException, ParserConfigurationException, SAXException, IOException {
    WddxDeserializer deserializer = new WddxDeserializer();

    InputSource source = new InputSource(is);
    return deserializer.deserialize(source);
  }

  protected final boolean warning(String s) {
    if (this.logger != null) {
      this.logger.warn(s);
    } else {
      System.out.println(s);
    }
    return true;
  }

  /**
   * Without a logger the message is printed whatever the debug level.
   */
  protected final boolean debug(String s) {
    if (this.logger != null) {
      if (this.logger.isDebugEnabled())
        this.logger.debug(s);
    } else {
      System.out.println(s);
    }
    return true;
  }

  /**
   * Every ConfigMap change, whatever the key or value, triggers a full store; the checked
   * ServiceException is rethrown unchecked.
   */
  public void mapModified() {
    try {
      store();
    } catch (ServiceException ex) {
      throw new ServiceRuntimeException(ex);
    }
  }

  public void mapModified(ConfigMap map, Object key) {
    try {
      store();
    } catch (ServiceException ex) {
      throw new ServiceRuntimeException(ex);
    }
  }

  public void mapModified(ConfigMap map, Object key, Object value) {
    try {
      store();
    } catch (ServiceException ex) {
      throw new ServiceRuntimeException(ex);
    }
  }

  /**
   * Each value in map must itself be a ConfigMap, or the cast throws ClassCastException; each
   * nested map gets init with this service and str.
   */
  protected void initMap(ConfigMap map, String str) {
    Iterator i = map.values().iterator();
    while (i.hasNext()) {
      ConfigMap m = (ConfigMap)i.next();
      m.init(this, str);
    }
  }

  public Map getResourceBundle() {
    if (this.rb == null) {
      this.rb = new HashMap<Object, Object>();
    }
    return this.rb;
  }

  /**
   * A fresh metadata object with no properties on each call.
   */
  public ServiceMetaData getMetaData() {
    return new ServiceBaseMetaData();
  }

  public Object getProperty(String name) {
    return null;
  }

  public void setProperty(String name, Object value) {
  }

  public long getLastModified() {
    return this.lastmodified;
  }

  public void setEnableWatch(boolean enableWatch) {
    this.enableWatch = enableWatch;
  }

  /**
   * Files accumulate and duplicates are kept; isInterested matches against these names.
   */
  public void setWatchFile(File file) {
    if (this.watchFileList == null)
      this.watchFileList = new ArrayList();
    this.watchFileList.add(file);
  }

  /**
   * Each file newer than the last own write triggers load, so several changed files in one call
   * reload several times; load errors are logged, not propagated.
   */
  public void filesModified(List l) {
    Iterator itr = l.iterator();
    while (itr.hasNext()) {
      File modifiedFile = (File)itr.next();
      if (modifiedFile.lastModified() > getLastModified()) {
        if (this.logger != null) {
          this.logger.info(modifiedFile.getName() + "  has been modified . Reloading the service " + this);
        }
        try {
          load();
        } catch (ServiceException e) {
          if (this.logger != null)
            this.logger.error(e);
        }
      }
    }
  }

  /**
   * Compares file names only, ignoring directory and case, e.g. /a/NEO-MAIL.XML matches a watched
   * /b/neo-mail.xml; stops at the first match.
   */
  public boolean isInterested(File modifiedFile) {
    boolean condition = false;
    Iterator itr = this.watchFileList.iterator();
    while (itr.hasNext()) {
      condition = modifiedFile.getName().equalsIgnoreCase(((File)itr.next()).getName());
      if (condition)
        break;
    }
    return condition;
  }

  /**
   * Does nothing unless enableWatch is set; failures, including a missing watch service, are
   * logged rather than thrown, so start never fails here.
   */
  public void registerWithWatchService() {
    try {
      if (this.enableWatch) {
        WatchService watchService = ServiceFactory.getWatchService();
        watchService.addListener(this);
      }
    } catch (Exception e) {
      if (this.logger != null)
        this.logger.error(e);
    }
  }

  public void unregisterWithWatchService() {
    try {
      if (this.enableWatch) {
        WatchService watchService = ServiceFactory.getWatchService();
        watchService.removeListener(this);
      }
    } catch (Exception e) {
      if (this.logger != null)
        this.logger.error(e);
    }
  }

  public void addServiceListener(ServiceListener listener) {
    if (this.serviceListners == null)
      this.serviceListners = new ArrayList();
    this.serviceListners.add(listener);
  }

  public void removeServiceListener(ServiceListener listener) {
    if (this.serviceListners != null)
      this.serviceListners.remove(listener);
  }

  /**
   * Calls listeners in registration order on the calling thread.
   */
  protected void notifyServiceListeners() {
    if (this.serviceListners == null)
      return;
    for (int i = 0; i < this.serviceListners.size(); i++) {
      ServiceListener listener = (ServiceListener)this.serviceListners.get(i);
      listener.serviceModified();
    }
  }

  public class ServiceBaseMetaData
    implements ServiceMetaData {
    public int getPropertyCount() {
      return 0;
    }

    public String getPropertyLabel(int index) {
      return null;
    }

    public String getPropertyType(int index) {
      return null;
    }

    public boolean exists(String name) {
      return false;
    }
  }
}
