/*
 * Holds one shared set of remote-inspection settings and the weinre process this server started.
 * Typed getters and setters read and write keys of one ConfigMap, which
 * setRemoteInspectionSettings can replace wholesale. The start, stop and restart methods launch
 * the command found on the PATH with arguments taken from the current settings. They keep the
 * Process handle, so only a process started here is tracked or stopped.
 */
package coldfusion.inspect.weinre;

import coldfusion.runtime.Array;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

/**
 * Remote inspection of pages on devices through a weinre server, one per server: the settings
 * kept as the fourth element of neo-debug.xml, and the local weinre server (the "weinre" command
 * of the weinre npm package) that it can start and stop. Setting "servertype" is "local" for that
 * server, else "serverlocation" names the URL of another one.
 */
public class RemoteInspectionConfig {
    /**
     * Every caller shares this one object, so settings and the running process are global to the
     * server.
     */
    private static final RemoteInspectionConfig instance = new RemoteInspectionConfig();

    /**
     * Holds the defaults until setRemoteInspectionSettings supplies stored ones.
     */
    private ConfigMap settings = defaults();
    private Process weinre;

    public static RemoteInspectionConfig getInstance() {
        return instance;
    }

    private static ConfigMap defaults() {
        ConfigMap m = new ConfigMap();
        m.put("enabled", Boolean.FALSE);
        m.put("advancesettings", Boolean.FALSE);
        m.put("servertype", "local");
        m.put("serverlocation", "");
        m.put("localipaddress", "");
        m.put("localport", "8080");
        m.put("deathtimeout", "15");
        m.put("readtimeout", "5");
        return m;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes to it are seen by every getter.
     */
    public synchronized ConfigMap getRemoteInspectionSettings() {
        return settings;
    }

    /**
     * A ConfigMap is adopted as the same object. Any other map is laid over fresh defaults, so
     * keys it lacks keep their default. Null leaves the settings unchanged.
     */
    public synchronized void setRemoteInspectionSettings(Map s) {
        if (s instanceof ConfigMap) {
            settings = (ConfigMap) s;
        } else if (s != null) {
            settings = defaults();
            settings.putAll(s);
        }
    }

    public boolean isRemoteInspectionEnabled() {
        // Only a Boolean TRUE counts; a string "true" reads as disabled.
        return Boolean.TRUE.equals(settings.get("enabled"));
    }

    public void setRemoteInspectionEnabled(boolean enabled) {
        settings.put("enabled", Boolean.valueOf(enabled));
    }

    public boolean isAdvanceSettingsEnabled() {
        return Boolean.TRUE.equals(settings.get("advancesettings"));
    }

    public void enableWeinreAdvanceSettings(boolean enable) {
        settings.put("advancesettings", Boolean.valueOf(enable));
    }

    public String getWeinreServerLocation() {
        return text("serverlocation");
    }

    public void setWeinreServerLocation(String location) {
        settings.put("serverlocation", location);
    }

    public String getWeinreServerType() {
        return text("servertype");
    }

    public void setWeinreServerType(String type) {
        settings.put("servertype", type);
    }

    public String getLocalWeinreIpAddress() {
        String ip = text("localipaddress");
        // An empty setting falls back to this host's address, and to loopback when that lookup
        // fails.
        if (ip.length() == 0) {
            try {
                ip = InetAddress.getLocalHost().getHostAddress();
            } catch (IOException e) {
                ip = "127.0.0.1";
            }
        }
        return ip;
    }

    public void setLocalWeinreIpAddress(String ip) {
        settings.put("localipaddress", ip);
    }

    public String getLocalWeinrePort() {
        return text("localport");
    }

    public void setLocalWeinrePort(String port) {
        settings.put("localport", port);
    }

    public String getLocalWeinreServerDeathTimeOut() {
        return text("deathtimeout");
    }

    public void setLocalWeinreServerDeathTimeOut(String timeout) {
        settings.put("deathtimeout", timeout);
    }

    public String getLocalWeinreServerReadTimeOut() {
        return text("readtimeout");
    }

    public void setLocalWeinreServerReadTimeOut(String timeout) {
        settings.put("readtimeout", timeout);
    }

    /** The page that inspects the pages which load the target script of the local server. */
    public String getLocalInspectionURL() {
        return "http://" + getLocalWeinreIpAddress() + ":" + getLocalWeinrePort() + "/client/";
    }

    /** The addresses of this machine's network interfaces that are up. */
    public Array getAllLocalIpAddresses() {
        Array result = new Array();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    // Every address of an up interface is added, IPv6 and loopback ones included.
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        result.add(a.getHostAddress());
                    }
                }
            }
        } catch (IOException e) {
            // no readable interface list: no addresses
        }
        return result;
    }

    /** Whether the weinre command is on the PATH. */
    public boolean isLocalWeinreServerInstalled() {
        return findWeinre() != null;
    }

    public synchronized Boolean isWeinreServerRunning() throws ServiceException {
        // A weinre started outside this object is not seen; only the process held here counts.
        return Boolean.valueOf(weinre != null && weinre.isAlive());
    }

    public synchronized void startWeinreServer() throws ServiceException {
        // An already running process is left as is, so changed settings take effect only after a
        // restart.
        if (weinre != null && weinre.isAlive()) {
            return;
        }
        String cmd = findWeinre();
        if (cmd == null) {
            throw new ServiceException("The weinre server is not installed (npm install -g weinre).");
        }
        try {
            // Output and errors are merged and discarded, so an unread pipe never stalls the
            // process.
            weinre = new ProcessBuilder(cmd, "--boundHost", getLocalWeinreIpAddress(), "--httpPort", getLocalWeinrePort(),
                    "--deathTimeout", getLocalWeinreServerDeathTimeOut(), "--readTimeout", getLocalWeinreServerReadTimeOut())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /** Starts the local server on a port that is free now, which becomes the configured port. */
    public synchronized void startWeinreServerOnFreePort() throws ServiceException {
        // Port 0 makes the OS pick an unused port. The socket is closed at once, so only the
        // number is kept for weinre to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            setLocalWeinrePort(Integer.toString(s.getLocalPort()));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        startWeinreServer();
    }

    public synchronized void stopWeinreServer() throws ServiceException {
        if (weinre != null) {
            // destroy asks the process to end without waiting for it. Clearing the handle lets the
            // next start launch a new one.
            weinre.destroy();
            weinre = null;
        }
    }

    public synchronized void restartWeinreServer() throws ServiceException {
        // Stop must come first, or start would see the live process and return without
        // relaunching.
        stopWeinreServer();
        startWeinreServer();
    }

    public synchronized void restartWeinreServerOnFreePort() throws ServiceException {
        stopWeinreServer();
        startWeinreServerOnFreePort();
    }

    private String text(String key) {
        Object v = settings.get(key);
        // A missing key reads as an empty string; other values go through toString.
        return v == null ? "" : v.toString();
    }

    private static String findWeinre() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        // PATH directories are searched in order and the first executable match wins. Within one
        // directory, "weinre" is tried before "weinre.cmd". With no PATH at all, weinre counts as
        // not installed.
        for (String dir : path.split(File.pathSeparator)) {
            for (String name : new String[] { "weinre", "weinre.cmd" }) {
                File f = new File(dir, name);
                if (f.isFile() && f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
