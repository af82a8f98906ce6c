/*
 * Holds the server-wide line-debugger settings in a ConfigMap, plus a running flag, behind one
 * shared instance. The getters fall back to port 5005 and 10 sessions when the map has no Number
 * under "port" or "maxsessions", and "enabled" counts only when it is Boolean.TRUE. startDebugger
 * makes two checks in order: the setting must be on, and the JVM's own launch arguments must show
 * a JDWP server agent on the configured port; only then is running set. Disabling clears running,
 * and restartDebugger is stop then start. All access to the settings is synchronized on the
 * instance.
 */
package coldfusion.debug;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;

import java.lang.management.ManagementFactory;

import javax.servlet.ServletContext;

/**
 * The settings of the CFML line debugger, one per server: the map kept as the third element of
 * neo-debug.xml ("enabled", the debugger "port" and "maxsessions"). The line debugger works
 * through the JVM's debug agent (JDWP), so it can only run when the server's JVM was started with
 * -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=PORT on the configured port.
 */
public class LineDebuggerConfig {
    /**
     * Created eagerly, so every caller shares one settings map and one running flag.
     */
    private static final LineDebuggerConfig instance = new LineDebuggerConfig();
    private static final int DEFAULT_PORT = 5005;
    private static final int DEFAULT_MAX_SESSIONS = 10;

    private ConfigMap settings = new ConfigMap();
    private String ctxRoot;
    private boolean running;

    public static LineDebuggerConfig getInstance() {
        return instance;
    }

    /** The folder of the web application whose templates the debugger maps; null until set. */
    public String getCtxRoot() {
        return ctxRoot;
    }

    public void setCtxRoot(ServletContext ctx) {
        // The previous root is kept when the context is null or when getRealPath gives null.
        String root = ctx == null ? null : ctx.getRealPath("/");
        if (root != null) {
            ctxRoot = root;
        }
    }

    public String getCFRootDir() {
        return ServiceFactory.getRuntimeService().getRootDir();
    }

    public synchronized ConfigMap getDebuggingSettings() {
        // Returns the live map rather than a copy, so a caller's changes to it show up in every
        // getter here.
        return settings;
    }

    /** A null map (a neo-debug.xml without line-debugger settings) keeps the defaults. */
    public synchronized void setDebuggingSettings(ConfigMap settings) {
        if (settings != null) {
            this.settings = settings;
        }
    }

    public synchronized boolean isLineDebuggerEnabled() {
        // Anything other than Boolean.TRUE, including a missing key or the string "true", reads as
        // disabled.
        return Boolean.TRUE.equals(settings.get("enabled"));
    }

    public synchronized void setLineDebuggerEnabled(boolean enabled) {
        settings.put("enabled", Boolean.valueOf(enabled));
        // Turning the debugger off also marks it not running, but turning it on does not start it.
        if (!enabled) {
            running = false;
        }
    }

    public synchronized int getDebuggerPort() {
        Object port = settings.get("port");
        // A value that is not a Number, such as the string "5005", also falls back to 5005.
        return port instanceof Number ? ((Number) port).intValue() : DEFAULT_PORT;
    }

    public synchronized void setDebuggerPort(int port) {
        // Only ports 1 to 65535 are stored; 0 or 70000 throws and leaves the old port in place.
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid debugger port " + port);
        }
        settings.put("port", Integer.valueOf(port));
    }

    public synchronized int getMaxDebuggingSessions() {
        Object max = settings.get("maxsessions");
        return max instanceof Number ? ((Number) max).intValue() : DEFAULT_MAX_SESSIONS;
    }

    public synchronized void setMaxDebuggingSessions(int max) {
        settings.put("maxsessions", Integer.valueOf(max));
    }

    public synchronized boolean isLineDebuggerRunning() {
        return running;
    }

    /**
     * Starts the line debugger: it must be enabled, and the JVM must have its debug agent on the
     * configured port.
     */
    public synchronized void startDebugger() throws Exception {
        if (!isLineDebuggerEnabled()) {
            throw new IllegalStateException("The line debugger is not enabled.");
        }
        int port = getDebuggerPort();
        // The port is read before the check so that the error text names the port the agent was
        // expected on.
        if (!hasDebugAgentOn(port)) {
            throw new IllegalStateException("Start the server JVM with -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address="
                    + port + " to use the line debugger.");
        }
        running = true;
    }

    public synchronized void stopLineDebugger() {
        running = false;
    }

    public synchronized void restartDebugger() throws Exception {
        // Because it stops first, a start that throws leaves running false rather than still set
        // from before.
        stopLineDebugger();
        startDebugger();
    }

    /**
     * Scans the JVM launch arguments for a server-mode JDWP agent whose address ends in the port.
     * For example, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=*:5005" gives
     * "*:5005" after "address=", then "5005" after the last colon, which matches port 5005.
     */
    private static boolean hasDebugAgentOn(int port) {
        for (Object arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            String a = (String) arg;
            // Both the -agentlib form and the -Xrunjdwp form count, but an agent without server=y
            // does not.
            if ((a.startsWith("-agentlib:jdwp") || a.startsWith("-Xrunjdwp")) && a.indexOf("server=y") >= 0) {
                int i = a.indexOf("address=");
                if (i >= 0) {
                    // Adding 8 skips "address=" itself, and the value ends at the next comma.
                    String address = a.substring(i + 8).split(",")[0];
                    // lastIndexOf gives -1 when there is no host part, so the whole value is kept.
                    address = address.substring(address.lastIndexOf(':') + 1);
                    if (address.equals(Integer.toString(port))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
