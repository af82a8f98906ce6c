/*
 * Loads the runtime configuration file into a ConfigMap through load(), answers typed lookups
 * against it and its "request" sub-map, and writes it back with store(). The setters for
 * startAPIManager and serverId write the file themselves. load() must run before any getter,
 * because settings and request_settings stay null until then and nearly every lookup dereferences
 * them. The folder fields (web root, registry, COM mapper, WEB-INF) come from their setters, not
 * from the file. The path helpers turn logical template paths into files through the "mappings"
 * map, and find custom tags through the "customtags" map.
 */
package coldfusion.runtime;

import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;

/**
 * The runtime service: the request and runtime settings of neo-runtime.xml (the map "request"
 * holds the request settings, "mappings" the logical paths to folders, "customtags" the custom
 * tag folders, "errors" the error templates) and the folders the runtime works in.
 */
public class RuntimeServiceImpl extends ServiceBase implements RuntimeService {

    /**
     * load() reads this file, and store(), setStartAPIManager and getServerId write it.
     */
    private final File configFile;
    private final String rootDir;
    private final String appServer;
    private final String contextRoot;
    private ConfigMap settings;
    /**
     * This is the same map object that settings holds under "request", so a change made through
     * either is seen by both and is saved by store().
     */
    protected Map request_settings;
    private String comMapperDir;
    private String registryDir;
    private String webRoot;
    private String webInfDir;
    private coldfusion.flex.FlexAssemblerService flexAssemblerService;
    private int applicationCFCSearchCondition;

    public RuntimeServiceImpl(File configFile, String rootDir, String appServer, String contextRoot) {
        this.configFile = configFile;
        this.rootDir = rootDir;
        this.appServer = appServer;
        this.contextRoot = contextRoot;
    }

    public void load() throws ServiceException {
        // deserialize and serialize come from ServiceBase. The cast requires the file to hold a
        // ConfigMap.
        settings = (ConfigMap) deserialize(configFile);
        request_settings = (Map) settings.get("request");
    }

    public void store() throws ServiceException {
        // Writes the whole settings map, including any changes made through request_settings.
        serialize(settings, configFile);
    }

    public void setComMapperDir(String comMapperDir) {
        this.comMapperDir = comMapperDir;
    }

    public void setRegistryDir(String registryDir) {
        this.registryDir = registryDir;
    }

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }

    /**
     * The WEB-INF folder whose tag attribute settings the runtime uses.
     */
    public void setupServiceTagAttributesSubScope(String webInfDir) {
        this.webInfDir = webInfDir;
    }

    /**
     * Whether the API manager starts with the server; null until it has been decided.
     */
    public Boolean getStartAPIManager() {
        return (Boolean) settings.get("startAPIManager");
    }

    public void setStartAPIManager(boolean start) {
        settings.put("startAPIManager", Boolean.valueOf(start));
        // Saved at once rather than at the next store(), so the choice is already in the file.
        serialize(settings, configFile);
    }

    /**
     * The Flex assembler of the data services, which CFService makes by its class name.
     */
    public void setFlexAssemblerService(Object flexAssemblerService) {
        // The parameter is typed Object and cast here, so any other type fails with
        // ClassCastException when it is set, not when it is later used.
        this.flexAssemblerService = (coldfusion.flex.FlexAssemblerService) flexAssemblerService;
    }

    public coldfusion.flex.FlexAssemblerService getFlexAssemblerService() {
        return flexAssemblerService;
    }

    public int getQueueLimit(String type) {
        // The key is type followed by "Limit", so type "web" reads "webLimit". A missing key gives
        // 0.
        return number(request_settings.get(type + "Limit"));
    }

    /** Seconds a request waits in the queue. */
    public long getQueueTimeout() {
        // number() gives an int, which is widened to long here and in getRequestTimeoutLimit. A
        // missing key gives 0.
        return number(request_settings.get("queueTimeout"));
    }

    public boolean timeoutRequests() {
        // Only a stored Boolean.TRUE turns this on. A missing key or the string "true" gives
        // false.
        return Boolean.TRUE.equals(request_settings.get("timeoutRequests"));
    }

    /** Seconds a request may run when timeoutRequests() is on. */
    public long getRequestTimeoutLimit() {
        return number(request_settings.get("requestTimeout"));
    }

    public Map getErrors() {
        return (Map) settings.get("errors");
    }

    /** A configured path with "{cf.rootdir}" standing for the server's root folder. */
    public String evaluate(String path) {
        // Every occurrence is replaced. With rootDir "/opt/cf", "{cf.rootdir}/lib" becomes
        // "/opt/cf/lib". A null path returns null.
        return path == null ? null : path.replace("{cf.rootdir}", rootDir);
    }

    public Map getCustomtags() {
        return (Map) settings.get("customtags");
    }

    /**
     * A path through the longest mapping that starts it, else below the web root. For example,
     * with "/lib" mapped to "/opt/lib", "/lib/a.cfm" is "/opt/lib/a.cfm".
     */
    public File resolveTemplatePath(String path) {
        // best keeps the longest logical path matched so far, so for "/lib/x/a.cfm" the mapping
        // "/lib/x" wins over "/lib".
        String best = null;
        Map mappings = (Map) settings.get("mappings");
        if (mappings != null) {
            for (Iterator i = mappings.keySet().iterator(); i.hasNext();) {
                String logical = (String) i.next();
                // A mapping matches only when it equals the whole path or is followed by a '/'
                // boundary, so "/lib" does not match "/library/a.cfm". A key that already ends in
                // '/' is used as it stands.
                if ((path.equals(logical) || path.startsWith(logical.endsWith("/") ? logical : logical + "/"))
                        && (best == null || logical.length() > best.length())) {
                    best = logical;
                }
            }
        }
        if (best == null) {
            // When no mapping matches, the path is taken below webRoot, which setWebRoot must have
            // set.
            return new File(webRoot, path);
        }
        // The rest of the path after the logical prefix goes under the mapped folder. For "/lib"
        // mapped to "/opt/lib", "/lib/a.cfm" leaves "/a.cfm".
        return new File((String) mappings.get(best), path.substring(best.length()));
    }

    /**
     * The custom tag name + ext found first in the custom tag folders, or null.
     */
    public File resolveTemplateName(String name, String ext) {
        Map customtags = getCustomtags();
        if (customtags != null) {
            // Folders are tried in the map's iteration order, so when several folders hold the
            // same tag name, that order decides which one wins.
            for (Iterator i = customtags.values().iterator(); i.hasNext();) {
                File file = new File((String) i.next(), name + ext);
                // isFile() skips a missing file and also a folder that has the tag's name.
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    public String getRealPath(ServletContext context, String path) {
        // Delegates to the servlet container, which returns null when it cannot map the path onto
        // the file system.
        return context.getRealPath(path);
    }

    public boolean getWhitespace() {
        return Boolean.TRUE.equals(settings.get("whitespace"));
    }

    public String getCompileExtForInclude() {
        return (String) settings.get("compileExtForInclude");
    }

    public boolean getPreserveCaseForSerialize() {
        return Boolean.TRUE.equals(settings.get("preserveCaseForSerialize"));
    }

    public void setApplicationCFCSearchCondition(int condition) {
        applicationCFCSearchCondition = condition;
    }

    public boolean isTrustedCache() {
        return Boolean.TRUE.equals(settings.get("trustedCache"));
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getLibDir() {
        // With rootDir "/opt/cf" on Unix this gives "/opt/cf/lib".
        return rootDir + File.separator + "lib";
    }

    public String getWebRoot() {
        return webRoot;
    }

    public String getTempCacheDirectory() {
        // A missing key falls back to the JVM's temp folder in the same way as an empty value.
        String dir = (String) settings.get("tempCacheDirectory");
        // an empty setting means the JVM's temp folder
        return dir == null || dir.isEmpty() ? System.getProperty("java.io.tmpdir") : dir;
    }

    public String getORMSearchIndexDirectory() {
        return (String) settings.get("ormSearchIndexDirectory");
    }

    /** Minutes an image made for the browser is kept. */
    public int getCFImageExpiryTime() {
        return number(settings.get("cfImageExpiryTime"));
    }

    public int getCFThreadPoolSize() {
        return number(settings.get("cfThreadPoolSize"));
    }

    /**
     * Made on first use and kept in neo-runtime.xml.
     */
    public synchronized String getServerId() {
        // Because the method is synchronized, two threads that arrive first cannot each create and
        // save a different id. Every later call returns the stored id.
        String id = (String) settings.get("serverId");
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.put("serverId", id);
            // Written to the file at once, so a restarted server reads back the same id.
            serialize(settings, configFile);
        }
        return id;
    }

    public boolean isAllowRestDiscovery() {
        return Boolean.TRUE.equals(settings.get("allowRestDiscovery"));
    }

    public boolean isEnabledFlashRemoting() {
        return Boolean.TRUE.equals(settings.get("enableFlashRemoting"));
    }

    public boolean isEnabledRmiSSL() {
        return Boolean.TRUE.equals(settings.get("enableRmiSSL"));
    }

    public String getKeystore() {
        return (String) settings.get("keystore");
    }

    public String getKeystorePassword() {
        return (String) settings.get("keystorePassword");
    }

    public String getFlexAssemblerIPList() {
        return (String) settings.get("flexAssemblerIPList");
    }

    public String getDataServiceId() {
        return (String) settings.get("dataServiceId");
    }

    public Map getSessionStorage() {
        return (Map) settings.get("sessionStorage");
    }

    private static int number(Object value) {
        // A missing value gives 0. A value that is not a Number throws ClassCastException, and a
        // fractional value is truncated by intValue.
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * The charset of pages and responses that name none: the runtime setting "defaultCharset" of
     * the server's runtime service, UTF-8 when it has none.
     */
    public static String getDefaultCharset() {
        try {
            // Reads the registered service's settings field directly. If the service is another
            // implementation, the cast throws ClassCastException; if it has not loaded yet,
            // settings is null. Both are caught below.
            Object charset = ((RuntimeServiceImpl) coldfusion.server.ServiceFactory.getRuntimeService()).settings.get("defaultCharset");
            // An empty value counts as unset.
            if (charset != null && charset.toString().length() > 0) {
                return charset.toString();
            }
        } catch (RuntimeException e) {
            // no runtime service yet
        }
        return "UTF-8";
    }
}
