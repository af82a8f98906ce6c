/*
 * Contract of the runtime settings service. Pages and the server consult it for queue limits,
 * timeouts, template resolution, caching, directories and remoting options.
 */
package coldfusion.server;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The runtime settings of the server: request queue and timeouts, paths, caching and the
 * features that pages may use.
 */
public interface RuntimeService extends Service {
    /** The charset of template files that declare none. */
    String defaultFileCharset = Charset.defaultCharset().name();

    /** Requests that may run at once, by kind ("request", "cfc", "webservice"...). */
    int getQueueLimit(String type);

    /** Seconds a queued request may wait. */
    long getQueueTimeout();

    boolean timeoutRequests();

    /** Seconds a request may run when timeoutRequests() is true. */
    long getRequestTimeoutLimit();

    /** Error pages by cause, e.g. "queue_timeout". */
    Map getErrors();

    Map getCustomtags();

    File resolveTemplatePath(String path);

    File resolveTemplateName(String name, String ext);

    String getRealPath(ServletContext context, String path);

    boolean getWhitespace();

    String getCompileExtForInclude();

    boolean getPreserveCaseForSerialize();

    void setApplicationCFCSearchCondition(int condition);

    boolean isTrustedCache();

    String getRootDir();

    String getLibDir();

    String getWebRoot();

    String getTempCacheDirectory();

    String getORMSearchIndexDirectory();

    int getCFImageExpiryTime();

    int getCFThreadPoolSize();

    String getServerId();

    boolean isAllowRestDiscovery();

    boolean isEnabledFlashRemoting();

    boolean isEnabledRmiSSL();

    String getKeystore();

    String getKeystorePassword();

    String getFlexAssemblerIPList();

    String getDataServiceId();

    /** Where sessions are kept: "type" memory (the default) or redis, with the Redis server's settings; null when not set. */
    Map getSessionStorage();

    /** Null until the first start of the API manager stored a choice. */
    Boolean getStartAPIManager();

    void setStartAPIManager(boolean start);
}
