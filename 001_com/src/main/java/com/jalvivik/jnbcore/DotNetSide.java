package com.jalvivik.jnbcore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * For use with Java applications: this class provides methods for initializing
 * the JalviVik runtime, for specifying what .NET server instance to connect to,
 * and for querying the connection to a .NET server instance.
 */
public class DotNetSide implements PropertiesConstants, MessageKeys {

    /**
     * Not read or written by any method; connections go through currentGlobalDotNetSideProxy
     * and serverTable instead.
     */
    private static IDotNetSideProxy dotNetSideProxy;

    /**
     * The fallback proxy for every thread with no per-thread entry in threadProxyMap.
     * addDefaultServer sets it only until serverIsSet becomes true; setServer(name, true) always
     * sets it.
     */
    private static IDotNetSideProxy currentGlobalDotNetSideProxy; // keep track of the current .NET side proxy

    /**
     *
     * A hashtable holding the threads that have custom dotNetSide server setings.
     */
    private static Hashtable threadProxyMap = new Hashtable();

    /**
      * A flag that tells getCurrentDotNetSideProxy to check the threadProxyMap.
      * This flag is true if and only if threadProxyMap is not empty.
      */
    private static boolean checkThreadProxyMap = false;

    /**
     * private constructor so this class cannot be instantiated
     */
    private DotNetSide() { }

    /**
     * Set before init_common runs, so that its getProxy("default") call passes the check. It stays
     * true even if init_common then throws.
     */
    private static boolean initWasCalled = false; // used in getProxy

    private static String m_host;
    private static int m_port;
    private static String m_serverType;

    /**
     * Initializes the JalviVik runtime using the given properties file.
     * 
     * @param propsFile the path of a project properties file
     * @throws DotNetSideException
     */
    public static void init(String propsFile) throws DotNetSideException {
        try {
            JavaSideProperties.setPropsFile(propsFile);
            initWasCalled = true;
            init_common();
        } catch (JavaSidePropertiesException e) {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_INIT") + " " + e.getMessage());
        }
    }

    /**
     * Initializes the JalviVik runtime using the given 
     * <code>java.util.Properties</code> object.
     * 
     * @param props a Properties object holding key-value properties
     * @throws DotNetSideException
     */
    public static void init(Properties props) throws DotNetSideException {
        try {
            JavaSideProperties.setPropsObject(props);
            initWasCalled = true;
            init_common();
        } catch (JavaSidePropertiesException e) {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_INIT") + " " + e.getMessage());
        }
    }

    /**
     * Initializes the connection to the default .NET server; the
     * connection properties are specified in the current properties Object (as set by
     * the init methods).
     * @throws JavaSidePropertiesException
     */
    private static void init_common() throws JavaSidePropertiesException {
        // read properties and initialize destination .NET process ID
        JavaSideProperties instance = JavaSideProperties.getInstance();

        // For a sharedmem server type, m_port is not parsed and keeps its earlier value (0 on
        // first init); the shared-memory transport needs no port.
        m_host = instance.getProperty("dotNetSide.host");
        m_serverType = instance.getProperty("dotNetSide.serverType");
        // The server type is compared case-insensitively, so "SharedMem" also skips port parsing.
        // A missing type is rejected in the else branch.
        if((m_serverType != null && (! m_serverType.toLowerCase().equals("sharedmem")))){
            
            // check validity of specified port
            try {
                // A missing or non-numeric port ends up as a DotNetSideException raised by init,
                // because init wraps JavaSidePropertiesException.
                m_port = Integer.parseInt(instance.getProperty("dotNetSide.port"));
            } catch (NumberFormatException e) {
                throw new JavaSidePropertiesException(Messages.getString("DOTNETSIDE_INIT_COMMON_1"));
            }
        }else if(m_serverType == null){
            throw new JavaSidePropertiesException(Messages.getString("DOTNETSIDE_INIT_COMMON_2")); 
        }

        // Add the connection to the default server to the serverTable
        addDefaultServer(getProxy("default"));
    }

    /**
     * This method disposes of all .NET remote objects being held on the
     * Java side.
     */
    public static void disposeAll() {
        DotNetObjectBase.disposeAll();
    }

    /**
     * Each call returns a new proxy built from the values that init_common stored. Throws if
     * neither init method has run.
     */
    static IDotNetSideProxy getProxy(String name) throws DotNetSideException {
        if (!initWasCalled) {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROXY_1"));
        }
        return new DotNetSideProxy(m_serverType, m_host, m_port, name);
    }
    
    /**
     * Needs no init. A null or non-numeric port throws NumberFormatException here, not
     * DotNetSideException.
     */
    static IDotNetSideProxy getProxy(String serverType, String host, String port, String jnbcoreServerName) {
        int portIntVal = Integer.parseInt(port);
        return new DotNetSideProxy(serverType, host, portIntVal, jnbcoreServerName);
    }

    // Registers the connection to the default server under the name "default".
    private static Hashtable serverTable = new Hashtable();
    /**
     * Replaces any earlier "default" entry, so calling init again rebinds the default name in
     * serverTable.
     */
    static void addDefaultServer(IDotNetSideProxy proxy) {
        serverTable.put("default", proxy);

        // Once setServer or an earlier init has chosen a server, a later init leaves the current
        // global proxy unchanged.
        if (!serverIsSet) {
            // set the current dot net side proxy if the user hasn't already
            DotNetSide.currentGlobalDotNetSideProxy = proxy;
            serverIsSet = true;
        }
    }

    /**
     * A null name, a missing file and a read failure all become DotNetSideException. On a read
     * failure the IOException is kept as the inner exception.
     */
    private static Properties getProperties(String fileName) {
        try {
            Properties properties = new Properties();
            InputStream inputStream = null;
            File file = null;

            if (fileName == null) {
                throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROPERTIES_1"));
            }

            // The canonical form resolves a relative name against the working directory before the
            // existence check.
            file = new File(fileName).getCanonicalFile();
            if (!file.exists()) {
                throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROPERTIES_2") + " " + fileName);
            }

            inputStream = new BufferedInputStream(new FileInputStream(file));

            properties.load(inputStream);
            inputStream.close();

            return properties;

        } catch (java.io.IOException ex) {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROPERTIES_3") + " " + fileName, ex);
        }
    }

    /**
     * Add a reference to a .NET server instance given properties in a file.
     * @param name the name by which you will refer to the server
     * @param propertiesFile the file with properties used to connect to the server
     * @see DotNetSide#addServer(java.lang.String,java.util.Properties)
     */
    public static void addServer(String name, String propertiesFile) {
        addServer(name, getProperties(propertiesFile));
    }

    /**
     * Add a reference to a .NET server instance given Java Properties.
     * These properties are usually the ones previously set with
     * one of the DotNetSide.init methods.
     * @param name the name by which you will refer to the server
     * @param properties {@link java.util.Properties} used to connect to the server
     * @see DotNetSide#init(java.util.Properties)
     */
    public static void addServer(String name, Properties properties) {
        // Names are unique, and "default" is reserved for init. Either violation throws and leaves
        // the existing table entry unchanged.
        if (!serverTable.containsKey(name)) {
            if ("default".equals(name)) {
                throw new DotNetSideException(Messages.getString("DOTNETSIDE_ADDSERVER_2"));
            } else {
                // The port is read as a String here. A missing dotNetSide.port makes getProxy
                // throw NumberFormatException.
                IDotNetSideProxy aProxy = getProxy(properties.getProperty("dotNetSide.serverType"), properties.getProperty("dotNetSide.host"), properties.getProperty("dotNetSide.port"), name);
                serverTable.put(name, aProxy);
            }
        } else {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_ADDSERVER_1") + " " + name);
        }
    }
    // Manage the current server.
    private static boolean serverIsSet = false;
    
    /**
     * Guards threadProxyMap and checkThreadProxyMap together, so the flag stays true exactly while
     * the map is non-empty.
     */
    private static Object threadProxyMapLock = new Object(); 
    
    /**
     * Sets the <code>DotNetSide</code> global connection to point to the server associated with
     * the specified name.
     * This is a shorthand for <code>setServer(name, true)</code>.
     * @param name the server name
     * @see DotNetSide#setServer(java.lang.String,boolean)
     */
    public static void setServer(String name) {
        setServer(name, true);
    }

    /**
     * Sets the connection to point to the server associated with the specified name.
     * If <code>global</code> is set to <code>true</code>, then the connection is
     * set globally. If <code>global</code> is set to <code> false</code>, then
     * the connection is set only on the current (Java) thread.
     * @param name the server name
     * @param global a flag indicating whether the connection should be set globally
     *        (<code> true</code>) or for the current thread only (<code>false</code>)
     */
    public static void setServer(String name, boolean global) {
        // An unknown name throws below without changing any state.
        IDotNetSideProxy aProxy = (IDotNetSideProxy) serverTable.get(name);
        if (aProxy != null) {
            if (global) {
                // A global set discards every per-thread entry. All threads, including those that
                // chose a server with global false, then use the new server.
                synchronized (threadProxyMapLock) {
                    checkThreadProxyMap = false;
                    threadProxyMap.clear();
                }
                // Assigned outside the lock; getCurrentDotNetSideProxy reads it under the lock.
                currentGlobalDotNetSideProxy = aProxy;
            } else {
                synchronized (threadProxyMapLock) {
                    // Keyed by the Thread object. The entry lasts until the next global setServer;
                    // nothing removes it when the thread ends.
                    threadProxyMap.put(Thread.currentThread(), aProxy); // For thread handling. Add this thread and server to thread server edge table
                    checkThreadProxyMap = true;
                }
            }
            serverIsSet = true;
        } else {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_SETSERVER") + " " + name);
        }
    }

    /**
     * Shorthand for <code>resetDefaultServer(true)</code>.  
     * @see DotNetSide#resetDefaultServer(boolean)
     */
    public static void resetDefaultServer() {
        resetDefaultServer(true);
    }

    /** 
     * Reset the current server to the <i>default</i> that was used
     * to configure the application. This is not necessarily the same server
     * being used right after startup, since <code>setServer</code> may have
     * been called (e.g., by the application or by a listener) to change the current server.
     * If parameter <code>global</code> is set to <code>true</code>, then this call has
     * global effect, as described in {@link #setServer(java.lang.String,boolean) setServer(name, global)}.
     * @param global a flag indicating whether the default connection should be set globally
     *        (<code> true</code>) or for the current thread only (<code>false</code>)
     */
    public static void resetDefaultServer(boolean global) {
        setServer("default", global);
    }

    /**
     * Return the name of the current fully-connected remote .NET server.
     * Usually, this name is set when you make a call to {@link DotNetSide#setServer(String)}.
     * <b>Note</b> that the current server may be the same as the one returned by
     * {@link #boundServer(java.lang.Object) boundServer(o)}.
     * @return the current server's name.
     */
    public static String currentServer() {
        return getCurrentDotNetSideProxy().getName();
    }

    /**
     * Return the name of the remote .NET server to which the given object is bound.
     * Note that the current server may be the same as the one returned by
     * {@link #boundServer(java.lang.Object) boundServer(o)}.
     * @param o an object from which to extract a server's name
     * @return the name of the server to which the argument object is bound.
     */
    public static String boundServer(Object o) {
        if (o == null || !(o instanceof DotNetObjectBase)) {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_BOUNDSERVER"));
        }
        // A proxy object keeps the server it was bound to, whatever the current server is now.
        return ((DotNetObjectBase) o).myDotNetSideProxy.getName();
    }

    /**
     * A per-thread entry wins over the global proxy. Returns null if no server was ever chosen
     * (before init); currentServer then throws NullPointerException.
     */
    static IDotNetSideProxy getCurrentDotNetSideProxy() {
        IDotNetSideProxy aProxy;
        synchronized (threadProxyMapLock) {
            // While the flag is false, the map lookup is skipped.
            if (checkThreadProxyMap) {
                if ((aProxy = (IDotNetSideProxy) threadProxyMap.get(Thread.currentThread())) == null) {
                    aProxy = currentGlobalDotNetSideProxy;
                }
            } else {
                aProxy = currentGlobalDotNetSideProxy; // which is the default at this point.
            }
        }
        return aProxy;
    }

    /**
     * Checks whether there is a fully-connected remote .NET server associated
     * with the default name, <i>"default"</i>.
     * This name is automatically given to the connection made when the JalviVik
     * runtime is initialized. 
     * @return <code>true</code> if there is a fully connected remote .NET server associated
     *         with the default name; <code>false</code> otherwise.
     * @see #init(java.util.Properties) 
     */
    public static boolean isAlive() {
        return isAlive("default");
    }

    /**
     * Checks whether there is a fully-connected remote .NET server associated
     * with the specified name.
     * @param name the server name
     * @return <code>true</code> if there is a fully connected remote .NET server asociated
     *         with the given name; <code>false</code> otherwise.
     */
    public static boolean isAlive(String name) {
        // we don't care what is current because we have explicit names in this
        IDotNetSideProxy aProxy;
        // Looks only at serverTable, ignoring the per-thread and global current server.
        aProxy = (IDotNetSideProxy) serverTable.get(name);
        if (aProxy == null) {
            throw new DotNetSideException(Messages.getString("DOTNETSIDE_ISALIVE") + " " + name);
        }
        try {
            // Any Throwable from poll, Errors included, reports false. An unregistered name still
            // throws above.
            aProxy.poll();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }


}
