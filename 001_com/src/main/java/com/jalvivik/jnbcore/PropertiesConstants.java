/*
 * Names the property keys read by the Java side and the .NET side, with string defaults for some
 * of them; callers parse these strings themselves, as ObjectRegistry does for the release delay.
 */
package com.jalvivik.jnbcore;

public interface PropertiesConstants
{
    public static final String JSIDE_SERVERTYPE = "javaSide.serverType";
    public static final String JSIDE_WORKERS = "javaSide.workers";
    public static final String JSIDE_TIMEOUT = "javaSide.timeout";
    public static final String JSIDE_PORT = "javaSide.port";
    public static final String JSIDE_BACKLOG = "javaSide.backlog";
    public static final String JSIDE_ALLOCATEADDITIONAL = "javaSide.allocateAdditional";
    public static final String JSIDE_NODELAY = "javaSide.nodelay";
    public static final String JSIDE_SINGLETON = "javaSide.singleton";
    public static final String JSIDE_SINGLETONFACTORYMETHOD = "javaSide.singletonFactoryMethod";
    public static final String JSIDE_HOSTIP = "javaSide.hostIP";
    public static final String JSIDE_USESSL = "javaSide.useSSL";
    public static final String JSIDE_NOCOMPRESS = "javaSide.noCompress";    
    /**
     * ObjectRegistry reads this key from the properties file when one is set, otherwise from the
     * system properties with the default below, and parses it as a long; text that fails to parse
     * becomes 30000. The value is how long the releaser thread sleeps, and each wake shifts the
     * release queues one step. With the default of 2000, an object whose count reaches zero leaves
     * the registry between 2000 and 4000 ms later, unless it is referenced again first.
     */
    public static final String JSIDE_RELEASEDLAY = "javaSide.releaseDelay";
    public static final String JSIDE_RELEASEDLAY_DEFAULT = "2000";
    public static final String JSIDE_CLEANUPDELAY = "javaSide.cleanupDelay";
    /**
     * The string and int defaults hold the same value, 0, in two forms; change both together.
     */
    public static final String JSIDE_CLEANUPDELAY_DEFAULT = "0";
    public static final int    JSIDE_CLEANUPDELAY_DEFAULT_INT = 0;
    public static final String JSIDE_APPSERV_URL = "javaSide.appServerUrl";
    public static final String JSIDE_APPSERV_CNTXTFACTORY = "javaSide.appServerContextFactory";
    public static final String JSIDE_APPSERV_SECPRINCIPAL = "javaSide.appServerSecurityPrincipal";
    public static final String JSIDE_APPSERV_SECCREDS = "javaSide.appServerSecurityCredentials";
    public static final String JSIDE_APPSERV_PROPERTY = "javaSide.appServerJNDIProperty";
    public static final String JSIDE_PROXYBRIDGEMETHODS = "javaSide.proxyBridgeMethods";
    public static final String JSIDE_PROXYBRIDGEMETHODS_DEFAULT = "true";
    public static final String JSIDE_LOGGING = "javaSide.logging";
    public static final String JSIDE_LOGGING_DEFAULT = "false";
    public static final String JSIDE_LOGFILEPATH = "javaSide.logfilePath";
    public static final String JSIDE_LOGFILEPATH_DEFAULT = "/jalvivik_javaside.log";
    public static final String JSIDE_THROWSECURITYEXCEPTION = "javaSide.throwSecurityException";
    public static final String JSIDE_THROWSECURITYEXCEPTION_DEFAULT = "true";
    
    // commonly used constants
    
    public static final String SERVERTYPE = "serverType";
    /**
     * Key names without the javaSide. prefix; each value is the literal text to match, for example
     * BACKLOG is "jbacklog".
     */
    public static final String WORKERS = "workers";
    public static final String TIMEOUT = "timeout";
    public static final String PORT = "port";
    public static final String BACKLOG = "jbacklog";
    public static final String ALLOCATEADDITIONAL = "allocateAdditional";
    public static final String NODELAY = "nodelay";
    public static final String SSL = "ssl";
    
    // .NET properties
    
    public static final String NSIDE_SERVERTYPE = "dotNetSide.serverType";
    /**
     * The .NET side keys share the dotNetSide. prefix; only usingMono has a default here, the
     * string "false".
     */
    public static final String NSIDE_HOST = "dotNetSide.host";
    public static final String NSIDE_PORT = "dotNetSide.port";
    public static final String NSIDE_ASSEMBLYLIST = "dotNetSide.assemblyList";
    public static final String NSIDE_JAVAENTRY = "dotNetSide.javaEntry";
    public static final String NSIDE_APPCONFIG = "dotNetSide.appConfig";
    public static final String NSIDE_USESSL = "dotNetSide.useSSL";
    public static final String NSIDE_APPBASE = "dotNetSide.appBase";
    public static final String NSIDE_APARTMENTTHREADINGMODEL = "dotNetSide.apartmentThreadingModel";
    public static final String NSIDE_USINGMONO = "dotNetSide.usingMono";
    public static final String NSIDE_USINGMONO_DEFAULT = "false";
    
}
