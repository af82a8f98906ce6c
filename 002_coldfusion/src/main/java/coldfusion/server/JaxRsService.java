/*
 * Declares a server service for managing REST applications, each named by its root path. Callers
 * register an application under a service mapping, update or refresh it, and unregister it. They
 * can also read back the mappings, the registered services and the default applications. The
 * registerApplication overloads add a host and a default flag in steps. The updateApplication
 * forms also take refresh, autoRegister and options.
 */
package coldfusion.server;

import coldfusion.util.FastHashtable;

import java.util.Map;

public abstract interface JaxRsService
  extends Service
{
  public static final String CUSTOM_SERIALIZER = "CustomSerializer";
  public static final String REST_SETTINGS = "restsettings";
  public static final String AUTO_REGISTER = "autoregister";
  public static final String CUSTOM_SERIALIZER_INSTANCE = "CustomSerializerInstance";
  
  public abstract ConfigMap getMappings();
  
  public abstract FastHashtable getRestServices();
  
  public abstract void unregisterApplication(String rootPath);
  
  public abstract void refreshApplication(String rootPath)
    throws Exception;
  
  public abstract void registerApplication(String rootPath, String serviceMapping)
    throws Exception;
  
  public abstract void registerApplication(String rootPath, String serviceMapping, boolean isDefault)
    throws Exception;
  
  public abstract void registerApplication(String rootPath, String serviceMapping, String host, boolean isDefault)
    throws Exception;
  
  /**
   * Unlike registerApplication, the update forms take a refresh flag, so one call can change an
   * application's settings and also ask for a refresh.
   */
  public abstract void updateApplication(String rootPath, String serviceMapping, String host, boolean isDefault, boolean refresh)
    throws Exception;
  
  public abstract void updateApplication(String rootPath, String serviceMapping, String host, boolean isDefault, boolean refresh, boolean autoRegister, String options)
    throws Exception;
  
  public abstract String getDefaultApp();
  
  public abstract Map<String, String> getAllDefaultApps();
}
