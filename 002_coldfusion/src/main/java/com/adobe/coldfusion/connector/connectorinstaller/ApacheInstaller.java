/*
 * Sets up Apache httpd to pass matching requests to the application server through mod_jk, and
 * reports on or restarts httpd. installConnector takes these steps in order: it finds the main
 * configuration with getMainConf, claims a new numbered folder through newConfigDir, writes
 * workers.properties and then mod_jk.conf, appends an Include to the main configuration, and
 * records the folder in the WebServerInfo. getStateWS and restartWS treat the parent of the
 * configuration folder as the httpd root when they look for pid files and apachectl.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Connects Apache httpd to the application server over AJP with mod_jk. The web server folder is
 * Apache's configuration folder (the one holding httpd.conf or apache2.conf). The installer writes
 * workers.properties and mod_jk.conf into a new numbered folder of config/wsconfig and includes
 * mod_jk.conf from Apache's main configuration file.
 */
class ApacheInstaller extends WebServerInstaller {
    /**
     * Tried in this order, so httpd.conf wins when both files exist.
     */
    private static final String[] MAIN_CONF = { "httpd.conf", "apache2.conf" };

    ApacheInstaller(WebServerInfo info, CIJndi appServer) {
        super(info, appServer);
    }

    File getMainConf() {
        for (String name : MAIN_CONF) {
            File f = new File(info.getWebServerDir(), name);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Started when the process of a pid file beside the configuration is alive, stopped when
     * there is a pid file of a dead process or none, unknown without a configuration file.
     */
    public WebServerState getStateWS() {
        if (getMainConf() == null) {
            return new WebServerState(WebServerState.UNKNOWN);
        }
        File dir = new File(info.getWebServerDir());
        // Tried in order, and the first pid that names a live process wins, so a stale file early
        // in the list doesn't hide a live one later.
        File[] pidFiles = { new File(dir, "logs/httpd.pid"), new File(dir.getParentFile(), "logs/httpd.pid"),
                new File("/var/run/apache2/apache2.pid"), new File("/run/httpd/httpd.pid") };
        for (File pid : pidFiles) {
            try {
                if (pid.isFile()) {
                    long id = Long.parseLong(new String(Files.readAllBytes(pid.toPath()), StandardCharsets.US_ASCII).trim());
                    // A pid whose process is gone or dead counts as not running, and the next file
                    // is tried.
                    if (ProcessHandle.of(id).map(ProcessHandle::isAlive).orElse(false)) {
                        return new WebServerState(WebServerState.STARTED);
                    }
                }
            } catch (IOException | NumberFormatException e) {
                // an unreadable pid file says nothing
            }
        }
        // Also reached when no pid file exists at all.
        return new WebServerState(WebServerState.STOPPED);
    }

    public void installConnector(boolean restart) throws ConnectorInstallerException {
        File mainConf = getMainConf();
        if (mainConf == null) {
            throw new ConnectorInstallerException(RB.getString(this, "CI.NoApacheConf", info.getWebServerDir()));
        }
        try {
            File dir = newConfigDir();
            // An empty cluster name means a single instance, so cluster "" with instance "inst1"
            // gives the worker name inst1.
            String worker = info.getClustername().equals("") ? info.getInstancename() : info.getClustername();
            Files.write(new File(dir, "workers.properties").toPath(), ("worker.list=" + worker + "\n"
                    + "worker." + worker + ".type=ajp13\n"
                    + "worker." + worker + ".host=" + appServer.getHostAddress() + "\n"
                    + "worker." + worker + ".port=" + appServer.getConnectorPort() + "\n").getBytes(StandardCharsets.UTF_8));
            File modJk = new File(dir, "mod_jk.conf");
            // Paths are absolute so the file works from wherever the main configuration includes
            // it.
            String conf = "<IfModule !mod_jk.c>\n  LoadModule jk_module modules/mod_jk.so\n</IfModule>\n"
                    + "JkWorkersFile \"" + new File(dir, "workers.properties").getAbsolutePath() + "\"\n"
                    + "JkLogFile \"" + new File(dir, "mod_jk.log").getAbsolutePath() + "\"\n"
                    + "JkMount /*.cfm " + worker + "\nJkMount /*.cfc " + worker + "\nJkMount /*.cfml " + worker + "\n"
                    + "JkMount /rest/* " + worker + "\nJkMount /flex2gateway/* " + worker + "\n";
            if (info.getCfscriptsPath() != null) {
                conf += "Alias /cf_scripts \"" + info.getCfscriptsPath() + "\"\n";
            }
            Files.write(modJk.toPath(), conf.getBytes(StandardCharsets.UTF_8));
            // Written last, after mod_jk.conf exists, and appended so the rest of the file is
            // untouched; the comment line names the numbered folder.
            Files.write(mainConf.toPath(), ("\n# connector " + dir.getName() + "\nInclude \"" + modJk.getAbsolutePath() + "\"\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            info.setAppServerWebServerDir(dir.getAbsolutePath());
        } catch (IOException e) {
            // Files written before the failing write stay in place.
            throw new WebServerException(e.getMessage(), e);
        }
        if (restart) {
            restartWS();
        }
    }

    /**
     * Returns the lowest number that mkdir can create: with 1 and 2 present it makes 3. A failed
     * mkdir on an existing folder moves on to the next number, and on a missing one it throws
     * instead of looping forever.
     */
    private File newConfigDir() throws IOException {
        Path wsconfig = new File(CIUtil.getJRunDir()).toPath();
        Files.createDirectories(wsconfig);
        for (int n = 1;; n++) {
            File dir = wsconfig.resolve(Integer.toString(n)).toFile();
            if (dir.mkdir()) {
                return dir;
            }
            if (!dir.exists()) {
                throw new IOException("Cannot create folder " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * A graceful restart through apachectl (the one beside the configuration when there is one).
     */
    public void restartWS() throws WebServerException {
        // For a configuration in /opt/httpd/conf this looks for /opt/httpd/bin/apachectl, and
        // otherwise runs apachectl from the PATH.
        File local = new File(new File(info.getWebServerDir()).getParentFile(), "bin/apachectl");
        String apachectl = local.isFile() ? local.getAbsolutePath() : "apachectl";
        try {
            Process p = new ProcessBuilder(apachectl, "-k", "graceful").redirectErrorStream(true).start();
            // Output is read to the end before waitFor so that a full pipe can't block the
            // process; stderr is merged in so a failure message carries its text.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new WebServerException(RB.getString(this, "CI.RestartFailed", out.trim()));
            }
        } catch (IOException e) {
            throw new WebServerException(RB.getString(this, "CI.RestartFailed", e.getMessage()), e);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
            throw new WebServerException(RB.getString(this, "CI.RestartFailed", e.getMessage()), e);
        }
    }
}
