/*
 * Lists the local IIS sites by running appcmd, reading one site name per line, and finds the IIS
 * version in the registry with reg. Both tools go through run, which collects the merged output
 * and treats a nonzero exit as an IOException. appcmd turns that into a
 * ConnectorInstallerException, while getIISMajorVer turns any failure into 0.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The web sites of the local IIS, read with its appcmd tool (Windows only). The global site
 * "All Sites" comes first.
 */
public class IISWebSites {
    private final List allSites = new ArrayList();
    private final List configurable = new ArrayList();

    /**
     * @param withGlobalSite whether the global site is offered among the configurable ones
     */
    public IISWebSites(boolean withGlobalSite) throws ConnectorInstallerException {
        // The global site always comes first in getAllSites; getConfigurable holds it only when
        // withGlobalSite is true.
        WebSite global = new WebSite(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"), true);
        allSites.add(global);
        if (withGlobalSite) {
            configurable.add(global);
        }
        // Splits on LF or CRLF and skips blank lines, such as the one left by a trailing newline.
        for (String line : appcmd("list", "site", "/text:name").split("\r?\n")) {
            if (line.trim().length() > 0) {
                WebSite site = new WebSite(line.trim(), false);
                allSites.add(site);
                configurable.add(site);
            }
        }
    }

    public List getAllSites() {
        return allSites;
    }

    public List getConfigurable() {
        return configurable;
    }

    /**
     * The major version of IIS, 0 when IIS isn't installed.
     */
    public static int getIISMajorVer() {
        try {
            String out = run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\InetStp", "/v", "MajorVersion");
            int i = out.indexOf("0x");
            // Parses the hex value after 0x, so "MajorVersion REG_DWORD 0xa" gives 10.
            return i < 0 ? 0 : Integer.parseInt(out.substring(i + 2).trim().split("\\s")[0], 16);
        } catch (Exception e) {
            return 0;
        }
    }

    static String appcmd(String... args) throws ConnectorInstallerException {
        // Looks only in system32\inetsrv under windir, or under C:\Windows when windir is unset; a
        // missing tool means IIS can't be configured.
        File tool = new File(System.getenv().getOrDefault("windir", "C:\\Windows"), "system32\\inetsrv\\appcmd.exe");
        if (!tool.isFile()) {
            throw new ConnectorInstallerException(RB.getString(CIUtil.class, "CI.IISWebServerUnconfigurable"));
        }
        String[] cmd = new String[args.length + 1];
        cmd[0] = tool.getAbsolutePath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        try {
            return run(cmd);
        } catch (IOException e) {
            throw new ConnectorInstallerException(e.getMessage(), e);
        }
    }

    private static String run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads all output before waitFor so that a full pipe can't block the child process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException(out.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out;
    }
}
